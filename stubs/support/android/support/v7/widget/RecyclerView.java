// Stand-in for the support library's RecyclerView (not served by Maven Central): a frame holding a
// framework ListView that shows the rows of a RecyclerView-style adapter; the members this app calls.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

public class RecyclerView extends FrameLayout {

	final ListView listView;
	private Adapter adapter;

	public RecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		listView = new ListView(context);
		addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * Does nothing here, while RecyclerView records the flag to skip relayout when adapter
	 * contents change.
	 */
	public void setHasFixedSize(boolean hasFixedSize) {
	}

	public void setLayoutManager(LinearLayoutManager layoutManager) {
		layoutManager.recyclerView = this;
	}

	public void setAdapter(Adapter adapter) {
		this.adapter = adapter;
		listView.setAdapter(adapter == null ? null : adapter.listAdapter);
	}

	public Adapter getAdapter() {
		return adapter;
	}

	public abstract static class ViewHolder {

		public final View itemView;
		int position = -1;

		public ViewHolder(View itemView) {
			this.itemView = itemView;
		}

		public final int getAdapterPosition() {
			return position;
		}
	}

	public abstract static class Adapter<VH extends ViewHolder> {

		final BaseAdapter listAdapter = new BaseAdapter() {

			@Override
			public int getCount() {
				return getItemCount();
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			@SuppressWarnings("unchecked")
			public View getView(int position, View convertView, ViewGroup parent) {
				// View type is always 0, since this stub has no getItemViewType; RecyclerView
				// passes getItemViewType(position).
				VH holder = convertView != null ? (VH) convertView.getTag() : onCreateViewHolder(parent, 0);
				holder.itemView.setTag(holder);
				holder.position = position;
				onBindViewHolder(holder, position);
				return holder.itemView;
			}
		};

		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(VH holder, int position);

		public abstract int getItemCount();

		public final void notifyDataSetChanged() {
			listAdapter.notifyDataSetChanged();
		}
	}
}
