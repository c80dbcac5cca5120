package com.nortetix.beans;

import com.nortetix.binding.Binding;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;

/**
 * Reads and writes bean properties by name.
 */
public class BeanUtils {

    /**
     * @throws IntrospectionException if the class has no property of that name
     */
    public static PropertyDescriptor getPropertyNamed(Class<?> beanClass, String name) throws IntrospectionException {
        return Binding.getPropertyNamed(Introspector.getBeanInfo(beanClass), name);
    }

    public static Object readValue(Object bean, String name) throws IntrospectionException, InvocationTargetException, IllegalAccessException {
        return getPropertyNamed(bean.getClass(), name).getReadMethod().invoke(bean);
    }

    public static void writeValue(Object bean, String name, Object value) throws IntrospectionException, InvocationTargetException, IllegalAccessException {
        getPropertyNamed(bean.getClass(), name).getWriteMethod().invoke(bean, value);
    }
}
