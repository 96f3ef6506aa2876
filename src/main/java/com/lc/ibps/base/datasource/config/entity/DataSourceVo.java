/*
 * Mutable holder for one data source definition: connection settings as named bean properties,
 * plus a variables map for any other settings. DataSourceXmlUtil matches XML attribute names
 * against these property names, and DataSourceDefService reads the connection fields and the
 * validationQuery variable.
 */
package com.lc.ibps.base.datasource.config.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * <pre>
 * 描述：数据源定义
 * </pre>
 */
public class DataSourceVo {

    private String dbType;
    private String driverClass;
    private String driverUrl;
    private String userName;
    private String password;
    private boolean isDefault;
    /**
     * Never null: it starts as an empty map and the setter replaces null with a new one, so
     * callers can put and get without checking.
     */
    private Map<String, Object> variables = new HashMap<>();

    public String getDbType() {
        return dbType;
    }

    public void setDbType(String dbType) {
        this.dbType = dbType;
    }

    public String getDriverClass() {
        return driverClass;
    }

    public void setDriverClass(String driverClass) {
        this.driverClass = driverClass;
    }

    public String getDriverUrl() {
        return driverUrl;
    }

    public void setDriverUrl(String driverUrl) {
        this.driverUrl = driverUrl;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * The getIsDefault/setIsDefault pair makes the bean property name isDefault, so an XML
     * attribute isDefault="true" can be written through a BeanWrapper and converted to boolean.
     */
    public boolean getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public Map<String, Object> getVariables() {
        return variables;
    }

    public void setVariables(Map<String, Object> variables) {
        this.variables = variables == null ? new HashMap<>() : variables;
    }
}
