package ui;

import androidx.lifecycle.Observer;

import com.bradavo.miband5.models.WatchFaceItem;

import java.util.List;

import faces.FacesAdapter;

/** Puts each list of faces that arrives into the grid. */
public final class FacesListObserver implements Observer<List<WatchFaceItem>>
{
    private final FacesAdapter adapter;

    public FacesListObserver(FacesAdapter adapter)
    {
        this.adapter = adapter;
    }

    @Override
    public void onChanged(List<WatchFaceItem> faces)
    {
        adapter.setFaces(faces);
    }
}
