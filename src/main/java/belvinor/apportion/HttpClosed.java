/*
 * Callback through which a finished HttpConnection reports itself to its owner.
 */
package belvinor.apportion;

public interface HttpClosed {

	public void closed(final HttpConnection soc);
}
