package zallatia.pos;

/**
 * Listener for firmware update progress.
 */
public interface UpdateProgressListener
{
	void OnProgress(int n, int p);
}
