/*
 * Holds one public flag that DecorationView reads; it starts false, so the handle shows.
 */
package defaultpackage;

/**
 * What a DecorationView decorates. While deleteHidden is true the view draws no delete handle.
 */
public class DecorationOwner {

    public boolean deleteHidden = false;
}
