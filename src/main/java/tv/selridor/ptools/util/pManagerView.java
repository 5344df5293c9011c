package tv.selridor.ptools.util;

/**
 * Marks a view in which an object registers its runtime lists for management.
 */
public interface pManagerView {
}
