// Stand-in for the support library's LinearLayoutManager (not served by Maven Central): scrolls and
// reads the position of the RecyclerView stand-in it is given to.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

public class LinearLayoutManager {

	RecyclerView recyclerView;

	public LinearLayoutManager(Context context) {
	}

	public void scrollToPosition(int position) {
		if (recyclerView != null) {
			recyclerView.listView.setSelection(position);
		}
	}

	public int findFirstCompletelyVisibleItemPosition() {
		if (recyclerView == null) {
			return -1;
		}
		ListView listView = recyclerView.listView;
		for (int i = 0; i < listView.getChildCount(); i++) {
			View child = listView.getChildAt(i);
			if (child.getTop() >= 0 && child.getBottom() <= listView.getHeight()) {
				return listView.getFirstVisiblePosition() + i;
			}
		}
		return -1;
	}
}
