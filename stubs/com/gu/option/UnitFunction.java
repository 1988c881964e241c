/*
 * Stand-in for com.gu.option (option 1.3, not served by the registry): a function run for its effect
 * on a present value. Only what the directory chooser library calls.
 */
package com.gu.option;

public interface UnitFunction<T> {
    void apply(T value);
}
