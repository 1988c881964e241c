/*
 * Stand-in for com.gu.option (option 1.3, which the directory chooser library needs at run time
 * and the registry does not serve): a value that may be absent. Only what the library calls.
 */
package com.gu.option;

public abstract class Option<T> {

    public static <T> Option<T> some(final T value) {
        return new Option<T>() {
            @Override
            public T get() {
                return value;
            }

            @Override
            public void foreach(UnitFunction<T> function) {
                function.apply(value);
            }
        };
    }

    public static <T> Option<T> none() {
        return new Option<T>() {
            @Override
            public T get() {
                throw new IllegalStateException("get() on none");
            }

            @Override
            public void foreach(UnitFunction<T> function) {
            }
        };
    }

    /** some(value), or none() for null. */
    public static <T> Option<T> option(T value) {
        return value == null ? Option.<T>none() : some(value);
    }

    public abstract T get();

    public abstract void foreach(UnitFunction<T> function);
}
