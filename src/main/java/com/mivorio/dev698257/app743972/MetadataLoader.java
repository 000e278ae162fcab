/*
 * Reads tag metadata from an asset file descriptor off the main thread and hands the result to a
 * MetadataCallback on the UI thread. doInBackground extracts the fields with
 * MediaMetadataRetriever. A null descriptor or a failed read yields MediaMetadata.empty().
 * onPostExecute delivers the result only if the task was not cancelled and still holds a listener.
 */
package com.mivorio.dev698257.app743972;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

public final class MetadataLoader extends AsyncTask<Object, Object, Object> implements MediaSource{

	private MetadataCallback listener;
	
	public MetadataLoader(MetadataCallback listener){
		this.listener = listener; 
	}
	
    /**
     * Only the first descriptor is read, and its start offset and length let the retriever read a
     * slice of a packed asset. A null first entry returns the empty result without creating a
     * retriever.
     */
    private static MediaMetadata extractMetadata(AssetFileDescriptor... fds)
    {
    	if(fds[0] != null){
	        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
	        try
	        {
	            retriever.setDataSource(fds[0].getFileDescriptor(), fds[0].getStartOffset(), fds[0].getLength());
	            // Falls back to the album artist when no artist is set
	            return new MediaMetadata.Builder()
		            			.setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
		            			.setArtist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ? retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
		            			.setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
		            			.setYear(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
		            			.setDuration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
		            			.setGenre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
		            			.build();
	        }
	        catch (IllegalArgumentException ex)
	        {
	            ex.printStackTrace();
	        }
	        catch (RuntimeException ex)
	        {
	            ex.printStackTrace();
	        }
	        finally
	        {
	            // Running in finally frees the retriever on both the success and error paths. An
	            // IOException from release is only printed, so the built or empty result is still
	            // returned.
	            try { retriever.release(); } catch (java.io.IOException ex) { ex.printStackTrace(); }
	        }
        }
        return MediaMetadata.empty();
    }
	
	@Override
	protected final Object doInBackground(Object[] params) {
		return extractMetadata((AssetFileDescriptor[])params);
	}

	@Override
	protected final void onCancelled() {
		// Dropping the listener means a cancelled task keeps no reference to its callback.
		listener = null;
	}
	
	@Override
	protected final void onPostExecute(Object result){
		if(!isCancelled() && listener != null){
			listener.onMetadata((MediaMetadata)result);
		}
	}

}
