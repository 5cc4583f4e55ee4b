/*
 * Binds a HeaderStreamItem to a header row that shows its title and icon. When more entries exist,
 * it shows a "more" button whose text includes the count and whose tap passes the header's filter
 * to the MoreListener.
 */
package com.lanravo.stream;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.util.ViewUtils;
import com.lanravo.widget.AdapterItem;
import com.lanravo.widget.StreamAdapter;

public class HeaderStreamItemViewHolder extends StreamAdapter.ViewHolder {

 TextView title;
 ImageView icon;
 Button more;
 private StreamAdapter.MoreListener mListener;

 public HeaderStreamItemViewHolder(View view, StreamAdapter.MoreListener listener) {
  super(view);
  title = (TextView) ViewUtils.byId(view, R.id.title);
  icon = (ImageView) ViewUtils.byId(view, R.id.icon);
  more = (Button) ViewUtils.byId(view, R.id.more);
  mListener = listener;
 }

 @Override
 public void bind(final int position, AdapterItem item) {
  final HeaderStreamItem headerItem = (HeaderStreamItem) item;
  title.setText(headerItem.title);
  icon.setImageResource(headerItem.icon);

  // Only a positive total shows the button; zero or a negative total hides it, so recycled headers
  // do not keep a stale button.
  if (headerItem.total > 0) {
   more.setVisibility(View.VISIBLE);

   Context context = itemView.getContext();
   more.setText(context.getString(R.string.skz_more_tournaments, headerItem.total));

   more.setOnClickListener(new View.OnClickListener() {
    @Override
    public void onClick(View v) {
     // A null listener leaves the button visible but makes taps do nothing.
     if (mListener != null) {
      mListener.launchMore(headerItem.filter);
     }
    }
   });

  } else {
   more.setVisibility(View.GONE);
  }

 }
}
