/*
 * Runs EnAndDecryptInterceptor as a MyBatis plug-in on a real session over an in-memory H2
 * database. open configures the interceptor from Properties, registers both mappers and recreates
 * the person table. Each test then calls a mapper and uses stored to read the raw columns, so it
 * can see what actually reached the database. The cases cover method-level key lists on maps,
 * @Crypt entity fields, lists and arrays, @Crypt parameters, version and dynamic keys, Example
 * criteria, metadata caching and a disabled plug-in. Every test must call open, because close uses
 * the session it sets.
 */
package cn.syvatec.sdk.mybatis.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.syvatec.estateplat.core.support.mybatis.mapper.Example;
import cn.syvatec.sdk.mybatis.plugin.adapter.MethodCryptMetadata;
import cn.syvatec.sdk.mybatis.plugin.annotation.Crypt;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.apache.ibatis.datasource.pooled.PooledDataSource;
import org.apache.ibatis.exceptions.PersistenceException;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The MyBatis plug-in on a real MyBatis session over in-memory H2, registered with its properties.
 */
class EnAndDecryptInterceptorTest {
    private static final String INSERT = "INSERT INTO person (id, name, phone) VALUES (#{id}, #{name}, #{phone})";

    public static class Person {
        private Integer id;
        @Crypt
        private String name;
        private String phone;
        @Crypt
        private String nickName;
        /**
         * An annotated array; insertTags expects each element to be encrypted.
         */
        @Crypt
        private String[] tags;

        public Person() {
        }

        Person(Integer id, String name, String phone) {
            this.id = id;
            this.name = name;
            this.phone = phone;
        }

        public Integer getId() {
            return id;
        }

        public void setId(Integer id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPhone() {
            return phone;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public String getNickName() {
            return nickName;
        }

        public void setNickName(String nickName) {
            this.nickName = nickName;
        }

        public String[] getTags() {
            return tags;
        }

        public void setTags(String[] tags) {
            this.tags = tags;
        }
    }

    public interface CryptMapper {
        /**
         * The version JSON maps a systemVersion value to extra keys: with systemVersion v2, phone
         * is encrypted and decrypted as well as name.
         */
        @Crypt(encryptKeys = "name", decryptKeys = "name", versionEnCryptKeys = "{\"v2\":\"phone\"}", versionDecryptKeys = "{\"v2\":\"phone\"}")
        @Insert(INSERT)
        int insertMap(Map<String, Object> row);

        @Crypt(encryptKeys = "name", decryptKeys = "name", versionEnCryptKeys = "{\"v2\":\"phone\"}", versionDecryptKeys = "{\"v2\":\"phone\"}")
        @Select("SELECT id, name, phone FROM person WHERE name = #{name}")
        List<Map<String, Object>> selectMapByName(Map<String, Object> query);

        @Insert(INSERT)
        int insertPerson(Person person);

        @Insert("<script>INSERT INTO person (id, name, phone) VALUES <foreach collection='persons' item='p' separator=','>(#{p.id}, #{p.name}, #{p.phone})</foreach></script>")
        int insertPersons(@Crypt @Param("persons") List<Person> persons);

        /**
         * Binds tags[0] into name and tags[1] into phone, so the stored columns show whether each
         * array element was encrypted.
         */
        @Insert("INSERT INTO person (id, name, phone) VALUES (#{id}, #{tags[0],javaType=String}, #{tags[1],javaType=String})")
        int insertTags(Person person);

        @Select("SELECT id, name, phone FROM person ORDER BY id")
        List<Person> selectPersons();

        /**
         * The lookup only matches if encrypting the same name again yields the stored ciphertext.
         */
        @Select("SELECT id, name, phone FROM person WHERE name = #{name} AND id > #{minId}")
        List<Person> selectByName(@Crypt @Param("name") String name, @Param("minId") int minId);

        /**
         * dynamicEnable takes the key lists from entries in the argument map.
         */
        @Crypt(dynamicEnable = true)
        @Insert(INSERT)
        int insertDynamic(Map<String, Object> row);

        @Crypt(dynamicEnable = true)
        @Select("SELECT id, name, phone FROM person WHERE id = #{id}")
        List<Map<String, Object>> selectDynamic(Map<String, Object> query);

        /**
         * The Person argument carries no key lists, yet the test expects the name in its results
         * to be decrypted.
         */
        @Crypt(dynamicEnable = true)
        @Select("SELECT id, name, phone FROM person WHERE id = #{id}")
        List<Person> selectDynamicPerson(Person person);
    }

    /**
     * Mirrors an Example where clause: criteria groups are joined by OR and criteria within a
     * group by AND; the condition text is inlined with ${}, a List value becomes a parenthesised
     * list and any other value is bound once.
     */
    private static final String EXAMPLE_WHERE = "<where>"
            + "<foreach collection='example.oredCriteria' item='criteria' separator='OR'><if test='criteria.valid'>("
            + "<foreach collection='criteria.criteria' item='criterion' separator='AND'>${criterion.condition} <choose>"
            + "<when test='criterion.value instanceof java.util.List'>"
            + "<foreach collection='criterion.value' item='value' open='(' close=')' separator=','>#{value}</foreach></when>"
            + "<otherwise>#{criterion.value}</otherwise></choose></foreach>)</if></foreach></where>";

    /**
     * Names its parameters record and example, like a common mapper, so the plug-in has to find
     * the entity and the criteria under those names.
     */
    public interface CommonMapper {
        @Insert("INSERT INTO person (id, name, phone, nickname) VALUES (#{record.id}, #{record.name}, #{record.phone}, #{record.nickName})")
        int insertSelective(@Param("record") Person record);

        @Select("<script>SELECT id, name, phone FROM person " + EXAMPLE_WHERE + " ORDER BY id</script>")
        List<Map<String, Object>> selectByExample(@Param("entityClass") Class<?> entityClass, @Param("example") Example example);

        @Update("<script>UPDATE person SET name = #{record.name} " + EXAMPLE_WHERE + "</script>")
        int updateByExample(@Param("record") Person record, @Param("example") Example example);
    }

    private SqlSession session;
    /**
     * Kept so a test can inspect METHOD_ENCRYPT_MAP after calls.
     */
    private EnAndDecryptInterceptor interceptor;

    /**
     * Extra properties come as name/value pairs that override the defaults, e.g.
     * open("cryptEnable", "false"); an odd count throws.
     */
    private SqlSession open(String... properties) throws Exception {
        Properties config = new Properties();
        config.setProperty("cryptEnable", "true");
        config.setProperty("encryptWithAnnotation", "true");
        config.setProperty("decryptWithAnnotation", "true");
        config.setProperty("cryptType", "GM_SM4");
        for (int i = 0; i < properties.length; i += 2) {
            config.setProperty(properties[i], properties[i + 1]);
        }
        interceptor = new EnAndDecryptInterceptor();
        interceptor.setProperties(config);

        // DB_CLOSE_DELAY=-1 keeps the named in-memory database alive between connections, so each
        // open shares it with earlier ones.
        Configuration configuration = new Configuration(new Environment("test", new JdbcTransactionFactory(),
                new PooledDataSource("org.h2.Driver", "jdbc:h2:mem:crypt;DB_CLOSE_DELAY=-1", "sa", "")));
        configuration.addInterceptor(interceptor);
        configuration.addMapper(CryptMapper.class);
        configuration.addMapper(CommonMapper.class);
        // Auto-commit, so each statement is committed as soon as it runs.
        session = new SqlSessionFactoryBuilder().build(configuration).openSession(true);
        try (Statement statement = session.getConnection().createStatement()) {
            // Dropping and recreating the table clears rows left by earlier tests in the shared
            // database.
            statement.execute("DROP TABLE IF EXISTS person");
            statement.execute("CREATE TABLE person (id INT PRIMARY KEY, name VARCHAR(1024), phone VARCHAR(1024), nickname VARCHAR(1024))");
        }
        return session;
    }

    @AfterEach
    void close() {
        session.close();
    }

    /**
     * Reads over plain JDBC, bypassing the plug-in, and returns {name, phone}; a missing id makes
     * getString throw because next() is not checked.
     */
    private String[] stored(int id) throws Exception {
        Connection connection = session.getConnection();
        try (PreparedStatement statement = connection.prepareStatement("SELECT name, phone FROM person WHERE id = ?")) {
            statement.setInt(1, id);
            try (ResultSet resultSet = statement.executeQuery()) {
                resultSet.next();
                return new String[]{resultSet.getString(1), resultSet.getString(2)};
            }
        }
    }

    private static Map<String, Object> row(int id, String name, String phone) {
        Map<String, Object> row = new HashMap<>();
        row.put("id", id);
        row.put("name", name);
        row.put("phone", phone);
        return row;
    }

    private static Map<String, Object> query(String key, Object value) {
        Map<String, Object> query = new HashMap<>();
        query.put(key, value);
        return query;
    }

    /**
     * Treats a value as ciphertext when it starts with the fixed prefix seen on stored values in
     * this setup.
     */
    private static boolean isCipher(String value) {
        return value.startsWith("4mspamtg");
    }

    @Test
    void methodCryptEncryptsMapKeysAndDecryptsMapRows() throws Exception {
        CryptMapper mapper = open().getMapper(CryptMapper.class);
        mapper.insertMap(row(1, "张三", "13800000000"));

        assertTrue(isCipher(stored(1)[0]));
        // Without systemVersion the v2 keys are not used, so phone stays plain.
        assertEquals("13800000000", stored(1)[1]);
        // The plaintext query value is encrypted before binding, so it matches the stored
        // ciphertext.
        List<Map<String, Object>> rows = mapper.selectMapByName(query("name", "张三"));
        assertEquals(1, rows.size());
        assertEquals("张三", rows.get(0).get("name"));
    }

    @Test
    void entityFieldsWithCryptAreStoredEncrypted() throws Exception {
        CryptMapper mapper = open().getMapper(CryptMapper.class);
        mapper.insertPerson(new Person(1, "张三", "13800000000"));

        assertTrue(isCipher(stored(1)[0]));
        assertEquals("13800000000", stored(1)[1]);
        // Mapping into Person decrypts its @Crypt name.
        assertEquals("张三", mapper.selectPersons().get(0).getName());

        mapper.insertPersons(new ArrayList<>(Arrays.asList(new Person(2, "李四", "13900000000"))));
        assertTrue(isCipher(stored(2)[0]));
        Person tagged = new Person(3, null, null);
        tagged.setTags(new String[]{"甲", "乙"});
        mapper.insertTags(tagged);
        // Each tag element, stored in the name and phone columns, is encrypted.
        assertTrue(isCipher(stored(3)[0]) && isCipher(stored(3)[1]));
    }

    @Test
    void failedEncryptionOfListElementFailsTheCall() throws Exception {
        // With aesKey "short", encryption fails; the handler's IllegalStateException surfaces as
        // the cause of MyBatis's PersistenceException.
        CryptMapper mapper = open("cryptType", "AES_CBC", "aesKey", "short").getMapper(CryptMapper.class);
        List<Person> persons = new ArrayList<>(Arrays.asList(new Person(1, "张三", "13800000000")));

        assertInstanceOf(IllegalStateException.class, assertThrows(PersistenceException.class, () -> mapper.insertPersons(persons)).getCause());
        // The failure happens before the insert runs, so no row exists.
        assertTrue(mapper.selectPersons().isEmpty());
    }

    @Test
    void paramWithCryptIsEncrypted() throws Exception {
        CryptMapper mapper = open().getMapper(CryptMapper.class);
        mapper.insertPerson(new Person(1, "张三", "13800000000"));

        List<Person> found = mapper.selectByName("张三", 0);
        assertEquals(1, found.size());
        assertEquals("张三", found.get(0).getName());
    }

    @Test
    void versionKeysAndDynamicKeysChooseWhatIsEncrypted() throws Exception {
        CryptMapper mapper = open("systemVersion", "v2").getMapper(CryptMapper.class);
        mapper.insertMap(row(1, "张三", "13800000000"));
        // systemVersion v2 adds phone to the encrypted keys.
        assertTrue(isCipher(stored(1)[0]) && isCipher(stored(1)[1]));
        Map<String, Object> versioned = mapper.selectMapByName(query("name", "张三")).get(0);
        assertEquals("张三", versioned.get("name"));
        assertEquals("13800000000", versioned.get("phone"));

        Map<String, Object> dynamicRow = row(2, "李四", "13900000000");
        dynamicRow.put("encryptKeys", "phone");
        // Only phone is listed, so name is stored plain.
        mapper.insertDynamic(dynamicRow);
        assertEquals("李四", stored(2)[0]);
        assertTrue(isCipher(stored(2)[1]));
        Map<String, Object> dynamicQuery = query("id", 2);
        dynamicQuery.put("decryptKeys", "phone");
        assertEquals("13900000000", mapper.selectDynamic(dynamicQuery).get(0).get("phone"));
        // Row 1 holds the name encrypted by the versioned insert.
        assertEquals("张三", mapper.selectDynamicPerson(new Person(1, null, null)).get(0).getName());
    }

    @Test
    void commonMapperRecordAndExampleAreEncrypted() throws Exception {
        CommonMapper mapper = open().getMapper(CommonMapper.class);
        String[] names = {"张三", "李四", "王五", "赵六"};
        for (int i = 0; i < names.length; i++) {
            // The @Crypt fields of the record parameter are encrypted.
            assertEquals(1, mapper.insertSelective(new Person(i + 1, names[i], "1380000000" + i)));
        }
        assertTrue(isCipher(stored(1)[0]));

        Example example = new Example(Person.class);
        // Three criteria groups are joined by OR; each equality, IN and LIKE value is encrypted so
        // it can match the stored ciphertext, and the row for the fourth name is left out.
        example.createCriteria().andEqualTo("name", "张三");
        example.createCriteria().andIn("name", new ArrayList<>(Arrays.asList("李四")));
        example.createCriteria().andLike("name", "王五");
        List<Map<String, Object>> rows = mapper.selectByExample(Person.class, example);

        assertEquals(3, rows.size());
        assertEquals(Arrays.asList("张三", "李四", "王五"), Arrays.asList(rows.get(0).get("name"), rows.get(1).get("name"), rows.get(2).get("name")));
    }

    @Test
    void updateByExampleEncryptsRecordAndCamelCaseCriteria() throws Exception {
        CommonMapper mapper = open().getMapper(CommonMapper.class);
        Person person = new Person(1, "张三", "13800000000");
        person.setNickName("阿三");
        mapper.insertSelective(person);

        Example example = new Example(Person.class);
        // The camel-case property nickName is matched to Person's @Crypt field, so the criterion
        // value is encrypted too.
        example.createCriteria().andEqualTo("nickName", "阿三");
        assertEquals(1, mapper.updateByExample(new Person(1, "李四", "13800000000"), example));
        // The record's name is written to the database encrypted.
        assertTrue(isCipher(stored(1)[0]), stored(1)[0]);
        assertEquals("李四", mapper.selectByExample(Person.class, example).get(0).get("name"));
    }

    @Test
    void cachedMetadataIsReusedAndUpdateCountsPassThrough() throws Exception {
        CryptMapper mapper = open("cacheMethodCryptMetadataEnable", "true").getMapper(CryptMapper.class);
        // Cache key is the mapped statement id: the mapper interface name, a dot, then the method
        // name.
        String id = CryptMapper.class.getName() + ".insertMap";
        assertEquals(1, mapper.insertMap(row(1, "张三", "13800000000")));
        MethodCryptMetadata first = interceptor.METHOD_ENCRYPT_MAP.get(id);
        assertEquals(1, mapper.insertMap(row(2, "李四", "13900000000")));

        // The same object after a second call shows the metadata was cached, not rebuilt.
        assertSame(first, interceptor.METHOD_ENCRYPT_MAP.get(id));
        assertTrue(isCipher(stored(2)[0]));

        // Another interceptor with other settings builds its own metadata for the same statement.
        session.close();
        mapper = open("cacheMethodCryptMetadataEnable", "true", "cryptType", "AES_CBC").getMapper(CryptMapper.class);
        mapper.insertMap(row(1, "张三", "13800000000"));
        assertNotSame(first, interceptor.METHOD_ENCRYPT_MAP.get(id));
        // AES_CBC output starts with its own prefix, unlike the GM_SM4 values.
        assertTrue(stored(1)[0].startsWith("apmtg04b"), stored(1)[0]);
    }

    @Test
    void disabledPluginStoresPlainText() throws Exception {
        CryptMapper mapper = open("cryptEnable", "false").getMapper(CryptMapper.class);
        mapper.insertMap(row(1, "张三", "13800000000"));

        // With cryptEnable false, even annotated keys are stored as plain text.
        assertEquals("张三", stored(1)[0]);
    }
}
