/*
 * Test bean with bound name and age; each setter stores the new value before firing, so a listener
 * calling the getter already sees it.
 */
package com.nortetix.binding;

/**
 * A bean with two bound properties, for the tests.
 */
public class Person extends BoundBean {
    private String name;
    private long age;

    public Person() {
    }

    public Person(String name, long age) {
        this.name = name;
        this.age = age;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        String old = this.name;
        this.name = name;
        changes.firePropertyChange("name", old, name);
    }

    public long getAge() {
        return age;
    }

    public void setAge(long age) {
        long old = this.age;
        this.age = age;
        // The long values are boxed as Long for the event.
        changes.firePropertyChange("age", old, age);
    }
}
