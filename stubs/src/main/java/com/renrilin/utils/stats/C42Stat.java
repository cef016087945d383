// Stand-in for the vendor's stats library, written from its callers: one named statistic of a logged stat group.
package com.renrilin.utils.stats;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A statistic that takes updates and shows a value for the interval since it was last logged.
 */
public abstract class C42Stat {

    private final String name;

    private C42Stat(final String name) {
        this.name = name;
    }

    String getName() {
        return name;
    }

    abstract void update(double value);

    /** The value for an interval of the given length; the interval's state is then cleared. */
    abstract String takeValue(long intervalMillis);

    /** The sum of the updates, shown with two decimals. */
    public static C42Stat sum(final String name) {
        return sum(name, 2);
    }

    /** The sum of the updates, shown with the given number of decimals. */
    public static C42Stat sum(final String name, final int decimals) {
        return new C42Stat(name) {
            private double sum;

            @Override
            void update(final double value) {
                sum += value;
            }

            @Override
            String takeValue(final long intervalMillis) {
                final String s = String.format("%." + decimals + "f", sum);
                sum = 0;
                return s;
            }
        };
    }

    /** The sum of the updates per period, for example per 1000 ms for a rate per second. */
    public static C42Stat averageRate(final String name, final long periodMillis) {
        return new C42Stat(name) {
            private double sum;

            @Override
            void update(final double value) {
                sum += value;
            }

            @Override
            String takeValue(final long intervalMillis) {
                final double rate = intervalMillis <= 0 ? 0 : sum * periodMillis / intervalMillis;
                sum = 0;
                return String.format("%.2f", rate);
            }
        };
    }

    /** The average of the last updates, at most the given number of them. */
    public static C42Stat averageSize(final String name, final int samples) {
        return new Samples(name, samples) {
            @Override
            String show(final Deque<Double> values) {
                return String.format("%.2f", values.stream().mapToDouble(Double::doubleValue).average().orElse(0));
            }
        };
    }

    /** The largest of the last updates, at most the given number of them. */
    public static C42Stat max(final String name, final int samples) {
        return new Samples(name, samples) {
            @Override
            String show(final Deque<Double> values) {
                return String.format("%.2f", values.stream().mapToDouble(Double::doubleValue).max().orElse(0));
            }
        };
    }

    /** A fixed value that updates do not change. */
    public static C42Stat constant(final String name, final long value) {
        return new C42Stat(name) {
            @Override
            void update(final double ignored) {
            }

            @Override
            String takeValue(final long intervalMillis) {
                return String.valueOf(value);
            }
        };
    }

    private abstract static class Samples extends C42Stat {
        private final int samples;
        private final Deque<Double> values = new ArrayDeque<>();

        Samples(final String name, final int samples) {
            super(name);
            this.samples = samples;
        }

        abstract String show(Deque<Double> values);

        @Override
        void update(final double value) {
            values.addLast(value);
            if (values.size() > samples) {
                values.removeFirst();
            }
        }

        @Override
        String takeValue(final long intervalMillis) {
            return show(values);
        }
    }
}
