package com.quavenor.util;

import com.codahale.metrics.SettableGauge;
import nl.grons.metrics4.scala.PushGauge;
import nl.grons.metrics4.scala.PushGaugeWithTimeout;
import scala.concurrent.duration.Duration;

/**
 * Push gauges that read and write a registered SettableGauge. In Java because the served
 * metrics4-scala keeps these constructors private to its own package for Scala callers.
 */
public final class SettablePushGauges {

    private SettablePushGauges() { }

    public static <A> PushGauge<A> pushGauge(final SettableGauge<A> gauge) {
        return new PushGauge<A>(null) {
            @Override
            public void push(A value) { gauge.setValue(value); }

            @Override
            public A value() { return gauge.getValue(); }

            @Override
            public void value_$eq(A value) { gauge.setValue(value); }
        };
    }

    /**
     * The timeout lives in the registered gauge, so the one this PushGaugeWithTimeout holds is
     * never used.
     */
    public static <A> PushGaugeWithTimeout<A> pushGaugeWithTimeout(final SettableGauge<A> gauge) {
        return new PushGaugeWithTimeout<A>(Duration.Zero(), null) {
            @Override
            public void push(A value) { gauge.setValue(value); }

            @Override
            public A value() { return gauge.getValue(); }

            @Override
            public void value_$eq(A value) { gauge.setValue(value); }
        };
    }
}
