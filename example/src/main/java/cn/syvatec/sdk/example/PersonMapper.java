/*
 * Annotated MyBatis mapper: insert binds Person's id and name, and selectById maps both columns
 * back onto a Person.
 */
package cn.syvatec.sdk.example;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Select;

public interface PersonMapper {

    @Insert("INSERT INTO person (id, name) VALUES (#{id}, #{name})")
    int insert(Person person);

    @Select("SELECT id, name FROM person WHERE id = #{id}")
    Person selectById(int id);
}
