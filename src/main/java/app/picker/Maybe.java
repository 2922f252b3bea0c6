package app.picker;

import java.util.NoSuchElementException;
import java.util.Objects;

/**
 * A Maybe object that contains a NON-NULL value, or {@linkplain #empty()} (Maybe holds nothing here).
 * <p>
 * Get the value in the Maybe object should be like:
 *
 * <blockquote><pre>
 *     Maybe&lt;Object&gt; maybe = Maybe.ofNullable(value);
 *     if (maybe.isPresent()) {
 *         maybe.get();
 *     }
 * </pre></blockquote>
 *
 * <p>
 * 一个包含 NON-NULL 值或 {@linkplain #empty()} (Maybe 不包含任何东西) 的 Maybe 对象。
 * <p>
 * 获取 Maybe 对象中的值应该像：
 *
 * <blockquote><pre>
 *     Maybe&lt;Object&gt; maybe = Maybe.ofNullable(value);
 *     if (maybe.isPresent()) {
 *         maybe.get();
 *     }
 * </pre></blockquote>
 *
 * @param <T> Type of value that this class contains
 */
public class Maybe<T> {
    // Singleton empty that contains nothing
    private static final Maybe<?> EMPTY = new Maybe<>();

    /**
     * Value that this class contains. if no value, make it null.
     * <p>
     * 该类包含的值。如果没有值，让它为空。
     */
    private final T value;

    /**
     * If value is not passed, initialize value to null
     * <p>
     * 如果未传递值，则将值初始化为空
     */
    private Maybe() {
        // Only EMPTY is built through this constructor, so every empty Maybe is that one instance.
        this.value = null;
    }

    /**
     * Use {@linkplain Objects#requireNonNull(Object)} to throw a NPE when the given value is null.
     * <p>
     * 使用 {@linkplain Objects#requireNonNull(Object)} 在给定值为空时抛出 NPE
     */
    private Maybe(T value) {
        // Null is rejected here, so value == null marks emptiness and nothing else in get and
        // isPresent.
        this.value = Objects.requireNonNull(value);
    }

    /**
     * Returns an empty Maybe instance. No value present for this Maybe.
     * <p>
     * 返回一个空的 Maybe 实例。此 Maybe 不存在值。
     */
    public static <T> Maybe<T> empty() {
        // One EMPTY serves every type argument because it holds no value, so get never returns a T
        // from it.
        @SuppressWarnings("unchecked")
        Maybe<T> t = (Maybe<T>) EMPTY;
        return t;
    }

    /**
     * Returns a Maybe containing the given non-null value.
     *
     * <p>
     * 返回一个包含给定非空值的 Maybe。
     */
    public static <T> Maybe<T> of(T value) {
        // of(null) throws NullPointerException. Use ofNullable when the value may be null.
        return new Maybe<>(value);
    }

    /**
     * Returns a Maybe describing the specified value, if non-null, otherwise returns {@linkplain Maybe#empty()}.
     *
     * <p>
     * 返回描述指定值的 Maybe（如果非空），否则返回 {@linkplain Maybe#empty()}。
     *
     * @param value The possibly-null value to describe.
     * @param <T>   The type of the value.
     * @return Maybe with a present value if the specified value is non-null, otherwise an empty Maybe.
     * <p>
     * A Maybe describing the value, or an empty Maybe if the value is null.
     */
    public static <T> Maybe<T> ofNullable(T value) {
        // A null input gives the shared EMPTY, never a new object.
        return value == null ? empty() : of(value);
    }

    /**
     * Get the non-null value held by this {@linkplain Maybe}. Please use {@linkplain Maybe#isPresent()} to check if this Maybe is empty.
     *
     * <p>
     * 获取此 {@linkplain Maybe} 持有的非空值。请使用 {@linkplain Maybe#isPresent()} 来检查此 Maybe 是否为空。
     *
     * @return the non-null value
     * @throws NoSuchElementException If a value is not present.
     */
    public T get() {
        // This throws instead of returning null, so callers check isPresent first.
        if (value == null)
            throw new NoSuchElementException("No value present");
        return value;
    }

    /**
     * If a value is present in this {@code Maybe}, returns {@code true}, otherwise {@code false}.
     *
     * @return {@code true} if there is a value present, otherwise {@code false}
     */
    public boolean isPresent() {
        return value != null;
    }
}
