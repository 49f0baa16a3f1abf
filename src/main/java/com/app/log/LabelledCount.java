/*
 * Holds a public label paired with a nullable boxed integer count.
 */
package com.app.log;

public class LabelledCount {

    public String label;
    public Integer count;

    public LabelledCount(String label, Integer count)
    {
        this.label = label;
        this.count = count;
    }
}
