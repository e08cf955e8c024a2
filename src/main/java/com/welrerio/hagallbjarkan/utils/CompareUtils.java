/*
 * Compares an old list with a new one: execute hands each item only in the new list to the
 * newList action and each item only in the old list to the remove action, with equality given by
 * filter.
 */
package com.welrerio.hagallbjarkan.utils;

import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

public class CompareUtils<T> {

    private final List<T> oldList;
    private final List<T> newList;
    private BiPredicate<T, T> filter = Object::equals;
    private Consumer<T> newAction = item -> { };
    private Consumer<T> removeAction = item -> { };

    private CompareUtils(List<T> oldList, List<T> newList) {
        this.oldList = oldList;
        this.newList = newList;
    }

    public static <T> CompareUtils<T> compareList(List<T> oldList, List<T> newList) {
        return new CompareUtils<>(oldList, newList);
    }

    public CompareUtils<T> filter(BiPredicate<T, T> filter) {
        this.filter = filter;
        return this;
    }

    public CompareUtils<T> newList(Consumer<T> action) {
        this.newAction = action;
        return this;
    }

    public CompareUtils<T> remove(Consumer<T> action) {
        this.removeAction = action;
        return this;
    }

    public void execute() {
        for (T item : newList) {
            if (oldList.stream().noneMatch(old -> filter.test(old, item))) {
                newAction.accept(item);
            }
        }
        for (T item : oldList) {
            if (newList.stream().noneMatch(added -> filter.test(item, added))) {
                removeAction.accept(item);
            }
        }
    }
}
