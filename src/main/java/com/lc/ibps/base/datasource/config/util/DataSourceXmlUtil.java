/*
 * Parses a data source XML string into a list of definitions. Each dataSource element under the
 * root becomes one DataSourceVo, and each of its attributes goes either to a bean property or to
 * the variables map.
 */
package com.lc.ibps.base.datasource.config.util;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import cn.hutool.core.util.XmlUtil;

import com.lc.ibps.base.datasource.config.entity.DataSourceVo;

/**
 * <pre>
 * 描述：数据源XML解析，&lt;dataSources&gt;下每个&lt;dataSource&gt;一个数据源
 * </pre>
 */
public class DataSourceXmlUtil {

    /**
     * 属性名对应的属性填入数据源，其它属性放入variables
     */
    public static List<DataSourceVo> toVos(String xml) {
        List<DataSourceVo> vos = new ArrayList<>();
        Element root = XmlUtil.parseXml(xml).getDocumentElement();
        // The name of the root element is not checked; XML without dataSource elements gives an
        // empty list.
        for (Element element : XmlUtil.getElements(root, "dataSource")) {
            DataSourceVo vo = new DataSourceVo();
            BeanWrapper wrapper = PropertyAccessorFactory.forBeanPropertyAccess(vo);
            NamedNodeMap attributes = element.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                Node attribute = attributes.item(i);
                // Example: for <dataSource dbType="mysql" isDefault="true" validationQuery="select
                // 1"/>, dbType and isDefault are writable properties, with the string true
                // converted to boolean, while validationQuery has no setter and goes into
                // variables as a string.
                if (wrapper.isWritableProperty(attribute.getNodeName())) {
                    wrapper.setPropertyValue(attribute.getNodeName(), attribute.getNodeValue());
                } else {
                    vo.getVariables().put(attribute.getNodeName(), attribute.getNodeValue());
                }
            }
            vos.add(vo);
        }
        return vos;
    }
}
