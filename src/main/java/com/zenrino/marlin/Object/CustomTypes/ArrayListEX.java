/*
 * ArrayList with helper methods that walk the list in index order. itemWhere and indexWhere stop
 * at the first match. map and filter build new lists and leave this one unchanged. reduce folds
 * every element into an accumulator, and the three nested interfaces are the callbacks these
 * helpers take.
 */
package com.zenrino.marlin.Object.CustomTypes;

import java.util.ArrayList;
import java.util.Collection;

public class ArrayListEX<T> extends ArrayList<T> {

    public ArrayListEX(int initialCapacity) {
        super(initialCapacity);
    }

    public ArrayListEX() {
        super();
    }

    public ArrayListEX(Collection<? extends T> c) {
        super(c);
    }

    /**
     * A null result means no element matched, but it is also returned when the first matching
     * element is itself null.
     */
    public T itemWhere(ArrayListEX.WherePredicate<T> p) {
        for (T t : this) {
            if (p.match(t)) return t;
        }
        return null;
    }

    /**
     * Returns a boxed Integer so that null can signal no match; unboxing that null into an int
     * throws.
     */
    public Integer indexWhere(ArrayListEX.WherePredicate<T> p) {
        for (int i = 0; i < this.size(); i++) {
            if (p.match(this.get(i))) return i;
        }
        return null;
    }

    public <U> ArrayListEX<U> map(ArrayListEX.MapPredicate<T,U> p) {
        ArrayListEX<U> new_list = new ArrayListEX<U>();
        for (T t : this) {
            new_list.add(p.transform(t));
        }
        return new_list;
    }

    public ArrayListEX<T> filter(ArrayListEX.WherePredicate<T> p) {
        ArrayListEX<T> new_list = new ArrayListEX<T>();
        for (T t : this) {
            if (p.match(t)) new_list.add(t);
        }
        return new_list;
    }

    /**
     * Left fold: with an initial value of 0 and a sum callback, [1,2,3] gives ((0+1)+2)+3 = 6. An
     * empty list returns initialResult unchanged.
     */
    public <U> U reduce(U initialResult,
                        ArrayListEX.PartialResultPredicate<U,T> p) {
        U partialResult = initialResult;
        for (T t : this) {
            partialResult = p.nextPartialResult(partialResult, t);
        }
        return partialResult;
    }


    public interface WherePredicate<T> {
        boolean match(T t);
    }

    public interface MapPredicate<T, U> {
        U transform(T t);
    }

    public interface PartialResultPredicate<U, T> {
        U nextPartialResult(U partialResult, T t);
    }
}
