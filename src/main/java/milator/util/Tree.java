package milator.util;

/**
 * The resort tree cached by MapDb; it holds nothing of its own.
 */
public class Tree {
}
