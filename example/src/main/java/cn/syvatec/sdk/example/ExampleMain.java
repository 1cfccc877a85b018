/*
 * Runs each command-line name through two paths. One is a MyBatis insert and select through
 * PersonMapper, with the raw column also read over plain JDBC. The other is a call to register on
 * a Spring proxy of CardService advised by AopCryptMethodInterceptor. With no arguments nothing is
 * inserted or printed.
 */
package cn.syvatec.sdk.example;

import cn.syvatec.sdk.mybatis.plugin.AopCryptMethodInterceptor;
import cn.syvatec.sdk.mybatis.plugin.executor.CryptType;

import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.ibatis.io.Resources;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.springframework.aop.framework.ProxyFactory;

/**
 * Does the host's part: MyBatis with the SDK's plug-in over in-memory H2, and Spring AOP with the SDK's
 * interceptor. For each name given it shows what is stored and what comes back.
 */
public class ExampleMain {

    public static void main(String[] args) throws Exception {
        SqlSessionFactory sqlSessionFactory;
        try (InputStream config = Resources.getResourceAsStream("mybatis-config.xml")) {
            sqlSessionFactory = new SqlSessionFactoryBuilder().build(config);
        }
        // CardService implements no interfaces, so ProxyFactory builds a class-based proxy and the
        // cast below succeeds.
        ProxyFactory proxyFactory = new ProxyFactory(new CardService());
        proxyFactory.addAdvice(new AopCryptMethodInterceptor(true, true, true, CryptType.AES_CBC, "standard", "standard"));
        CardService cardService = (CardService) proxyFactory.getProxy();

        // Auto-commit is on, and readStoredName uses this session's own connection, so each insert
        // is visible to it.
        try (SqlSession session = sqlSessionFactory.openSession(true)) {
            PersonMapper mapper = session.getMapper(PersonMapper.class);
            for (int i = 0; i < args.length; i++) {
                Person person = new Person();
                // Ids start at 1, giving each argument its own row, and selectById and
                // readStoredName look it up by the same id.
                person.setId(i + 1);
                person.setName(args[i]);
                mapper.insert(person);
                System.out.println("name: '" + args[i] + "'");
                System.out.println("  MyBatis stored:  '" + readStoredName(session, i + 1) + "'");
                System.out.println("  MyBatis returned: '" + mapper.selectById(i + 1).getName() + "'");

                Map<String, Object> card = new LinkedHashMap<>();
                card.put("name", args[i]);
                card.put("city", "Hefei");
                System.out.println("  AOP caller got back: " + cardService.register(card));
            }
        }
    }

    private static String readStoredName(SqlSession session, int id) throws Exception {
        // A plain statement bypasses the mapper, so the printed value is the column exactly as
        // stored.
        try (PreparedStatement statement = session.getConnection().prepareStatement("SELECT name FROM person WHERE id = ?")) {
            statement.setInt(1, id);
            try (ResultSet resultSet = statement.executeQuery()) {
                // The row was inserted just before, so next() lands on it before the column is
                // read.
                resultSet.next();
                return resultSet.getString(1);
            }
        }
    }
}
