/*
 * Binds one item_history row per stored entry from four parallel string lists that share a
 * position, and routes every tap on a row to the listener. Titles are compared with the marker
 * "empty" and favorite flags with "true", so both lists hold strings, not booleans. The lists are
 * read both when a row is bound and when it is tapped, so the caller must keep them equal in
 * length and announce every change with a notify call. showFavoriteToggle is fixed at construction
 * and decides for all rows whether the favorite and edit icons appear.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bqbchd.qbs.scanner.reader.R;
import com.galtevik.barcode.scanner.reader.generator.free.utility.ScanResultUtils;

import java.util.ArrayList;

/**
 * Rows of the history and favorites lists. The lists are the fragment's own objects, shown in
 * their in-memory (newest first) order; the fragment refills them and notifies. Every tap is
 * handed to the ItemListener with the row's position.
 */
public class FavoritesAdapter extends RecyclerView.Adapter<FavoritesAdapter.ViewHolder> {

    /**
     * Every position passed here is read when the tap happens, so it indexes the same lists the
     * adapter binds from.
     */
    public interface ItemListener {
        void onItemClick(int position);

        void onItemSelected(int position);

        void onDelete(int position);

        /**
         * currState is the row's favorite state before the tap.
         */
        void onFavoriteChanged(int position, boolean currState);

        /**
         * currTitle is the text the row shows, so for an untitled row it is the preview label and
         * not the marker "empty".
         */
        void onTitleEdit(String currTitle, int position);
    }

    private final Context context;
    private final Activity activity;
    /**
     * Raw stored content of each entry; its size is the row count, and an untitled row's preview
     * is parsed from it.
     */
    private final ArrayList<String> results;
    private final ArrayList<String> titles;
    private final ArrayList<String> dates;
    /**
     * "true" shows the on icon; any other string shows the off icon.
     */
    private final ArrayList<String> favoriteFlags;
    // History rows offer the favorite toggle and title edit; favorites rows are all favorites and don't.
    private final boolean showFavoriteToggle;
    /**
     * Must be set before the first tap, because every click handler calls it without checking.
     */
    private ItemListener itemListener;

    public FavoritesAdapter(Context context, Activity activity, ArrayList<String> results,
                            ArrayList<String> titles, ArrayList<String> dates,
                            ArrayList<String> favoriteFlags, boolean showFavoriteToggle) {
        this.context = context;
        this.activity = activity;
        this.results = results;
        this.titles = titles;
        this.dates = dates;
        this.favoriteFlags = favoriteFlags;
        this.showFavoriteToggle = showFavoriteToggle;
    }

    public void setItemListener(ItemListener itemListener) {
        this.itemListener = itemListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View v = LayoutInflater.from(context).inflate(R.layout.item_history, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        String title = titles.get(position);
        // "empty" means no title was set, so the row shows the entry's one-line preview instead.
        if (title.equals("empty")) {
            holder.title.setText(Html.fromHtml(
                    ScanResultUtils.parseDisplayText(results.get(position), activity).getLabel()));
        } else {
            holder.title.setText(title);
        }
        holder.date.setText(dates.get(position));

        if (showFavoriteToggle) {
            holder.favorite.setVisibility(View.VISIBLE);
            // For example, a flag of "true" picks ic_row_favorite_on and "false" picks
            // ic_row_favorite_off.
            holder.favorite.setImageResource(favoriteFlags.get(position).equals("true")
                    ? R.drawable.ic_row_favorite_on : R.drawable.ic_row_favorite_off);
        } else {
            holder.favorite.setVisibility(View.GONE);
        }
        // The edit icon follows the same switch as the favorite icon, so both appear only in
        // history rows.
        holder.edit.setVisibility(showFavoriteToggle ? View.VISIBLE : View.GONE);

        // Listeners are set again on every bind and replace those of the holder's previous entry,
        // so a recycled row never reports taps for its old data.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at tap time rather than captured at bind time, so it stays
                // right for rows that moved after binding.
                itemListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                itemListener.onItemSelected(holder.getAdapterPosition());
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }
        });
        holder.favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int pos = holder.getAdapterPosition();
                // The icon is not changed here; it changes only when the row is bound again from
                // updated flags.
                itemListener.onFavoriteChanged(pos, favoriteFlags.get(pos).equals("true"));
            }
        });
        holder.edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                itemListener.onTitleEdit(holder.title.getText().toString(), holder.getAdapterPosition());
            }
        });
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                itemListener.onDelete(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        // The other three lists are indexed by the same positions, so they must be at least this
        // long.
        return results.size();
    }

    /**
     * Looks up the row's five views once when the holder is made, so binding never searches the
     * layout again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView date;
        final ImageView favorite;
        final ImageView edit;
        final ImageView delete;

        ViewHolder(View v) {
            super(v);
            title = v.findViewById(R.id.item_title);
            date = v.findViewById(R.id.item_date);
            favorite = v.findViewById(R.id.item_favorite_btn);
            edit = v.findViewById(R.id.item_edit_btn);
            delete = v.findViewById(R.id.item_delete_btn);
        }
    }
}
