/*
 * Keeps query criteria as plain data: each createCriteria call appends a new Criteria to the OR
 * list, and each and-method appends a Criterion that pairs the property-and-operator text with the
 * value it was given, so an empty group stays in the list and isValid reports false for it.
 */
package cn.syvatec.estateplat.core.support.mybatis.mapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host platform's common-mapper Example (query criteria for an entity class), which no
 * registry serves. It holds only the members the SDK's common-mapper adapters call; each condition is the
 * property name followed by the operator text of LogicalOperatorEnum.
 */
public class Example {
    private Class<?> entityClass;
    private List<Criteria> oredCriteria = new ArrayList<>();
    private String orderByClause;
    private boolean distinct;

    public Example(Class<?> entityClass) {
        this.entityClass = entityClass;
    }

    public Class<?> getEntityClass() {
        return entityClass;
    }

    public List<Criteria> getOredCriteria() {
        return oredCriteria;
    }

    /**
     * Every call opens a new OR group.
     */
    public Criteria createCriteria() {
        Criteria criteria = new Criteria();
        oredCriteria.add(criteria);
        return criteria;
    }

    public String getOrderByClause() {
        return orderByClause;
    }

    public void setOrderByClause(String orderByClause) {
        this.orderByClause = orderByClause;
    }

    public boolean isDistinct() {
        return distinct;
    }

    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    public static class Criteria {
        private List<Criterion> criteria = new ArrayList<>();

        public List<Criterion> getCriteria() {
            return criteria;
        }

        public boolean isValid() {
            return !criteria.isEmpty();
        }

        public Criteria andEqualTo(String property, Object value) {
            return add(property + " =", value);
        }

        public Criteria andNotEqualTo(String property, Object value) {
            return add(property + " <>", value);
        }

        public Criteria andIn(String property, Iterable values) {
            return add(property + " in", values);
        }

        public Criteria andNotIn(String property, Iterable values) {
            return add(property + " not in", values);
        }

        public Criteria andLike(String property, String value) {
            return add(property + "  like", value);
        }

        public Criteria andNotLike(String property, String value) {
            return add(property + "  not like", value);
        }

        private Criteria add(String condition, Object value) {
            criteria.add(new Criterion(condition, value));
            return this;
        }
    }

    public static class Criterion {
        private String condition;
        private Object value;

        Criterion(String condition, Object value) {
            this.condition = condition;
            this.value = value;
        }

        public String getCondition() {
            return condition;
        }

        public Object getValue() {
            return value;
        }
    }
}
