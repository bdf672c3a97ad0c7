package game;

/**
 * How one version compares with another in AppVersionHelper; Invalid when their segment counts
 * differ.
 */
public enum ReviewVersionStatus {
    Greater,
    Equal,
    Less,
    Invalid
}
