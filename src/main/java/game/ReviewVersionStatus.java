package game;

/**
 * How one version compares with another in AppVersionHelper; Invalid when their segment counts
 * differ or a segment is not a number.
 */
public enum ReviewVersionStatus {
    Greater,
    Equal,
    Less,
    Invalid
}
