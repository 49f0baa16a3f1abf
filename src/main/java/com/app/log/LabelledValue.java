/*
 * Same shape as LabelledCount: a public label with a nullable boxed integer.
 */
package com.app.log;

public class LabelledValue {

    public String label;
    public Integer value;


    public  LabelledValue(String label,Integer value)
    {
        this.label = label;
        this.value = value;
    }
}
