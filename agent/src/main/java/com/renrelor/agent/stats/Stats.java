package com.renrelor.agent.stats;

/**
 * The data points recorded under one metric name: count, total, min, max and sum of squares.
 */
public class Stats {

    private int count;
    private float total;
    private float min;
    private float max;
    private double sumOfSquares;

    public synchronized void recordDataPoint(float value) {
        // The first data point sets both min and max, since they start at 0 and a 0 would
        // otherwise win; for example, points 5 then 3 give min 3, max 5, total 8 and sumOfSquares
        // 34.
        if (count == 0 || value < min) {
            min = value;
        }
        if (count == 0 || value > max) {
            max = value;
        }
        count++;
        total += value;
        // The square is taken in double, so 3 adds 9.0.
        sumOfSquares += (double) value * value;
    }

    public synchronized int getCallCount() {
        return count;
    }

    public synchronized float getTotal() {
        return total;
    }

    public synchronized float getMinCallTime() {
        return min;
    }

    public synchronized float getMaxCallTime() {
        return max;
    }

    public synchronized double getSumOfSquares() {
        return sumOfSquares;
    }
}
