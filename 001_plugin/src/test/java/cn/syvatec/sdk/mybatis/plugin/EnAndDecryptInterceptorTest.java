package cn.syvatec.sdk.mybatis.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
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
import org.apache.ibatis.datasource.pooled.PooledDataSource;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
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
    }

    public interface CryptMapper {
        @Crypt(encryptKeys = "name", decryptKeys = "name", versionEnCryptKeys = "{\"v2\":\"phone\"}", versionDecryptKeys = "{\"v2\":\"phone\"}")
        @Insert(INSERT)
        int insertMap(Map<String, Object> row);

        @Crypt(encryptKeys = "name", decryptKeys = "name", versionEnCryptKeys = "{\"v2\":\"phone\"}", versionDecryptKeys = "{\"v2\":\"phone\"}")
        @Select("SELECT id, name, phone FROM person WHERE name = #{name}")
        List<Map<String, Object>> selectMapByName(Map<String, Object> query);

        @Insert(INSERT)
        int insertPerson(Person person);

        @Select("SELECT id, name, phone FROM person ORDER BY id")
        List<Person> selectPersons();

        @Select("SELECT id, name, phone FROM person WHERE name = #{name} AND id > #{minId}")
        List<Person> selectByName(@Crypt @Param("name") String name, @Param("minId") int minId);

        @Crypt(dynamicEnable = true)
        @Insert(INSERT)
        int insertDynamic(Map<String, Object> row);

        @Crypt(dynamicEnable = true)
        @Select("SELECT id, name, phone FROM person WHERE id = #{id}")
        List<Map<String, Object>> selectDynamic(Map<String, Object> query);
    }

    public interface CommonMapper {
        @Insert("INSERT INTO person (id, name, phone) VALUES (#{record.id}, #{record.name}, #{record.phone})")
        int insertSelective(@Param("record") Person record);

        @Select("<script>SELECT id, name, phone FROM person <where>"
                + "<foreach collection='example.oredCriteria' item='criteria' separator='OR'><if test='criteria.valid'>("
                + "<foreach collection='criteria.criteria' item='criterion' separator='AND'>${criterion.condition} <choose>"
                + "<when test='criterion.value instanceof java.util.List'>"
                + "<foreach collection='criterion.value' item='value' open='(' close=')' separator=','>#{value}</foreach></when>"
                + "<otherwise>#{criterion.value}</otherwise></choose></foreach>)</if></foreach></where> ORDER BY id</script>")
        List<Map<String, Object>> selectByExample(@Param("entityClass") Class<?> entityClass, @Param("example") Example example);
    }

    private SqlSession session;

    private SqlSession open(String... properties) throws Exception {
        Properties config = new Properties();
        config.setProperty("cryptEnable", "true");
        config.setProperty("encryptWithAnnotation", "true");
        config.setProperty("decryptWithAnnotation", "true");
        config.setProperty("cryptType", "GM_SM4");
        for (int i = 0; i < properties.length; i += 2) {
            config.setProperty(properties[i], properties[i + 1]);
        }
        EnAndDecryptInterceptor interceptor = new EnAndDecryptInterceptor();
        interceptor.setProperties(config);

        Configuration configuration = new Configuration(new Environment("test", new JdbcTransactionFactory(),
                new PooledDataSource("org.h2.Driver", "jdbc:h2:mem:crypt;DB_CLOSE_DELAY=-1", "sa", "")));
        configuration.addInterceptor(interceptor);
        configuration.addMapper(CryptMapper.class);
        configuration.addMapper(CommonMapper.class);
        session = new SqlSessionFactoryBuilder().build(configuration).openSession(true);
        try (Statement statement = session.getConnection().createStatement()) {
            statement.execute("DROP TABLE IF EXISTS person");
            statement.execute("CREATE TABLE person (id INT PRIMARY KEY, name VARCHAR(1024), phone VARCHAR(1024))");
        }
        return session;
    }

    @AfterEach
    void close() {
        session.close();
    }

    @BeforeEach
    void clearCache() {
        EnAndDecryptInterceptor.METHOD_ENCRYPT_MAP.clear();
    }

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

    private static boolean isCipher(String value) {
        return value.startsWith("4mspamtg");
    }

    @Test
    void methodCryptEncryptsMapKeysAndDecryptsMapRows() throws Exception {
        CryptMapper mapper = open().getMapper(CryptMapper.class);
        mapper.insertMap(row(1, "张三", "13800000000"));

        assertTrue(isCipher(stored(1)[0]));
        assertEquals("13800000000", stored(1)[1]);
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
        assertEquals("张三", mapper.selectPersons().get(0).getName());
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
        assertTrue(isCipher(stored(1)[0]) && isCipher(stored(1)[1]));
        Map<String, Object> versioned = mapper.selectMapByName(query("name", "张三")).get(0);
        assertEquals("张三", versioned.get("name"));
        assertEquals("13800000000", versioned.get("phone"));

        Map<String, Object> dynamicRow = row(2, "李四", "13900000000");
        dynamicRow.put("encryptKeys", "phone");
        mapper.insertDynamic(dynamicRow);
        assertEquals("李四", stored(2)[0]);
        assertTrue(isCipher(stored(2)[1]));
        Map<String, Object> dynamicQuery = query("id", 2);
        dynamicQuery.put("decryptKeys", "phone");
        assertEquals("13900000000", mapper.selectDynamic(dynamicQuery).get(0).get("phone"));
    }

    @Test
    void commonMapperRecordAndExampleAreEncrypted() throws Exception {
        CommonMapper mapper = open().getMapper(CommonMapper.class);
        String[] names = {"张三", "李四", "王五", "赵六"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(1, mapper.insertSelective(new Person(i + 1, names[i], "1380000000" + i)));
        }
        assertTrue(isCipher(stored(1)[0]));

        Example example = new Example(Person.class);
        example.createCriteria().andEqualTo("name", "张三");
        example.createCriteria().andIn("name", new ArrayList<>(Arrays.asList("李四")));
        example.createCriteria().andLike("name", "王五");
        List<Map<String, Object>> rows = mapper.selectByExample(Person.class, example);

        assertEquals(3, rows.size());
        assertEquals(Arrays.asList("张三", "李四", "王五"), Arrays.asList(rows.get(0).get("name"), rows.get(1).get("name"), rows.get(2).get("name")));
    }

    @Test
    void cachedMetadataIsReusedAndUpdateCountsPassThrough() throws Exception {
        CryptMapper mapper = open("cacheMethodCryptMetadataEnable", "true").getMapper(CryptMapper.class);
        String id = CryptMapper.class.getName() + ".insertMap";
        assertEquals(1, mapper.insertMap(row(1, "张三", "13800000000")));
        MethodCryptMetadata first = EnAndDecryptInterceptor.METHOD_ENCRYPT_MAP.get(id);
        assertEquals(1, mapper.insertMap(row(2, "李四", "13900000000")));

        assertSame(first, EnAndDecryptInterceptor.METHOD_ENCRYPT_MAP.get(id));
        assertTrue(isCipher(stored(2)[0]));

        session.close();
        mapper = open().getMapper(CryptMapper.class);
        mapper.insertMap(row(1, "张三", "13800000000"));
        assertNotSame(first, EnAndDecryptInterceptor.METHOD_ENCRYPT_MAP.get(id));
    }

    @Test
    void disabledPluginStoresPlainText() throws Exception {
        CryptMapper mapper = open("cryptEnable", "false").getMapper(CryptMapper.class);
        mapper.insertMap(row(1, "张三", "13800000000"));

        assertEquals("张三", stored(1)[0]);
    }
}
