package org.zeroturnaround.common;

/**
 * One of two values: Left, by convention the failure, or Right, the success.
 */
public final class Either<L, R> {

  private final L left;
  private final R right;
  private final boolean isRight;

  private Either(L left, R right, boolean isRight) {
    this.left = left;
    this.right = right;
    this.isRight = isRight;
  }

  public static <L, R> Either<L, R> left(L value) {
    return new Either<L, R>(value, null, false);
  }

  public static <L, R> Either<L, R> right(R value) {
    return new Either<L, R>(null, value, true);
  }

  public boolean isLeft() {
    return !isRight;
  }

  public boolean isRight() {
    return isRight;
  }

  /** Null when this is a Right. */
  public L getLeft() {
    return left;
  }

  /** Null when this is a Left. */
  public R getRight() {
    return right;
  }

  public String toString() {
    return isRight ? "Right(" + right + ")" : "Left(" + left + ")";
  }
}
