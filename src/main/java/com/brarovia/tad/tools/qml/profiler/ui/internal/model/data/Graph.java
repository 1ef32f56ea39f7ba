/*
 * Collects a named series of integer samples in the order addPoint appends them, the point at
 * index i standing for time i * stepNs.
 */
package com.brarovia.tad.tools.qml.profiler.ui.internal.model.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A named series of values, one every stepNs nanoseconds from time 0.
 */
public final class Graph {

    private final String name;
    private final int stepNs;
    private final List<Integer> points = new ArrayList<Integer>();

    public Graph(String name, int stepNs) {
        this.name = name;
        this.stepNs = stepNs;
    }

    public void addPoint(int value) {
        points.add(value);
    }

    public String getName() {
        return name;
    }

    public int getStepNs() {
        return stepNs;
    }

    /**
     * A read-only view over the live list, so points added later show through it.
     */
    public List<Integer> getPoints() {
        return Collections.unmodifiableList(points);
    }
}
