package com.facebook.infer.annotation;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/** Assertion helpers. */
public class a {

  /**
   * Assert that the argument is not null, and throw AssertionError if it is. On success,
   * return the incoming argument which is now proven non-null.
   */
  public static <T> T a(final @Nullable T value, final String message) {
    // AssertionError is an Error, so a catch of Exception will not intercept this failure.
    if (value == null) {
      throw new AssertionError(message);
    }
    return value;
  }

  /** Same as {@link #a(Object, String)} but without any explicit message. */
  public static <T> T a(final @Nullable T value) {
    if (value == null) {
      throw new AssertionError();
    }
    return value;
  }

  /** Get a non-null list element value at the given index, throwing on out-of-bounds or null. */
  public static <T> T a(final int index, final List<T> list) {
    // Bounds are checked first so an out-of-range index fails with this message instead of
    // IndexOutOfBoundsException.
    a(index >= 0 && index < list.size(), "Index not in bound");
    return a(list.get(index), "Null value");
  }

  /** Get a non-null map value at the given key, throwing on missing key or null. */
  public static <K, V> V a(final K key, final Map<K, V> map) {
    // containsKey tells a missing key from a key mapped to null; both fail, with different
    // messages.
    a(map.containsKey(key), "Key not found");
    return a(map.get(key), "Null value");
  }

  /** Assert condition to be true, and throw an AssertionError if it is not. */
  public static void a(final boolean condition) {
    if (!condition) {
      throw new AssertionError();
    }
  }

  /** Same as {@link #a(boolean)} but with explicit message. */
  public static void a(final boolean condition, final String message) {
    if (!condition) {
      throw new AssertionError(message);
    }
  }

  /** Throw an AssertionError. */
  public static AssertionError a() {
    // It returns AssertionError only so callers can write "throw a();" and satisfy flow checks; it
    // never returns.
    throw new AssertionError();
  }

  /** Same as the version without message but with a custom message. */
  public static AssertionError a(final String message) {
    throw new AssertionError(message);
  }

  /** Same as the version without message but with an exception as the cause. */
  public static AssertionError a(final Exception e) {
    throw new AssertionError(e);
  }

  /**
   * Assume and trust the argument is not-null.
   *
   * <p>This method does nothing at runtime.
   *
   * <p>USE WITH CAUTION!
   */
  public static <T> T b(final @Nullable T value) {
    // No check is made; a null passes through and fails at its first dereference.
    return value;
  }

  /**
   * Assume and trust the argument is not-null.
   *
   * <p>This method does nothing at runtime.
   *
   * <p>USE WITH CAUTION!
   */
  public static <T> T b(final @Nullable T value, final String message) {
    return value;
  }

  /**
   * Assume condition to be true.
   *
   * <p>This method does nothing at runtime.
   *
   * <p>USE WITH CAUTION!
   */
  public static void b(final boolean condition) {}

  /**
   * Assume condition to be true.
   *
   * <p>This method does nothing at runtime.
   *
   * <p>USE WITH CAUTION!
   */
  public static void b(final boolean condition, final String message) {}

  /**
   * Act as the identity function, passing through its argument unchanged.
   *
   * <p>USE WITH CAUTION!
   */
  public static <T> T c(final @Nullable T value, final String message) {
    return value;
  }
}
