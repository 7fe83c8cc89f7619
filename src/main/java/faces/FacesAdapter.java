/*
 * RecyclerView adapter over its own list of WatchFaceItem. setFaces replaces the whole list and
 * refreshes every item. Each bound item shows its title and a Glide-loaded image. A tap starts
 * FaceDetailBluetooth with the face's fields, all but downloads, as string extras.
 */
package faces;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bradavo.miband5.R;
import com.bradavo.miband5.models.WatchFaceItem;
import com.bradavo.miband5.views.FaceDetailBluetooth;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import prefs.PreferenceStore;

/** The grid of faces: each item shows its preview and title, and opens the face's detail screen. */
public final class FacesAdapter extends RecyclerView.Adapter<FacesAdapter.FaceHolder>
{
    /** The screen's preferences; the grid reads none, so null is fine. */
    public final PreferenceStore preferences;
    /**
     * setFaces copies into this list, so later changes to the caller's list do not show until
     * setFaces runs again.
     */
    private final List<WatchFaceItem> faces = new ArrayList<>();

    public FacesAdapter(PreferenceStore preferences)
    {
        this.preferences = preferences;
    }

    /**
     * An empty list clears the grid; notifyDataSetChanged rebinds every item since no per-item
     * difference is computed.
     */
    public void setFaces(List<WatchFaceItem> newFaces)
    {
        faces.clear();
        faces.addAll(newFaces);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public FaceHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        // attachToRoot is false because the RecyclerView adds the view itself; the parent only
        // supplies layout parameters.
        return new FaceHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.face_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull FaceHolder holder, int position)
    {
        // The click lambda captures this face, so a recycled holder gets a new listener for its
        // new item on each bind.
        WatchFaceItem face = faces.get(position);
        ((TextView) holder.itemView.findViewById(R.id.face_title)).setText(face.getTitle());
        ImageView image = holder.itemView.findViewById(R.id.face_image);
        // Tied to the image view, so Glide cancels the earlier load for this view when the holder
        // is rebound to another face.
        Glide.with(image).load(face.getImage()).into(image);
        // Each extra is keyed by its field's name, so the detail screen reads them back under the
        // same names.
        holder.itemView.setOnClickListener(view -> view.getContext().startActivity(
                new Intent(view.getContext(), FaceDetailBluetooth.class).putExtra("title", face.getTitle())
                        .putExtra("objectId", face.getObjectId()).putExtra("image", face.getImage())
                        .putExtra("url", face.getUrl()).putExtra("language", face.getLanguage())
                        .putExtra("timeformat", face.getTimeformat()).putExtra("type", face.getType())
                        .putExtra("author", face.getAuthor()).putExtra("specification", face.getSpecification())));
    }

    @Override
    public int getItemCount()
    {
        return faces.size();
    }

    /**
     * Keeps no view references; binding finds its views by id each time.
     */
    public static final class FaceHolder extends RecyclerView.ViewHolder
    {
        FaceHolder(View itemView)
        {
            super(itemView);
        }
    }
}
