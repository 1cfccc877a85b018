/*
 * The example's entity, mapped by PersonMapper; only name carries @Crypt, so id stays plain.
 */
package cn.syvatec.sdk.example;

import cn.syvatec.sdk.mybatis.plugin.annotation.Crypt;

/**
 * The example's entity: the name is stored encrypted.
 */
public class Person {
    private Integer id;

    @Crypt
    private String name;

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
}
