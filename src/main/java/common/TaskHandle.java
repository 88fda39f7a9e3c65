package common;

/**
 * What a reward task returns
 */
public interface TaskHandle {
}
