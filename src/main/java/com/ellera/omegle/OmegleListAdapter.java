/*
 * Feeds a chat ListView. Each OmegleListItem carries styled text, a time and a Source whose enum
 * value picks both the row layout and the view type. Only addItemAndInvalidate notifies the list,
 * so callers of the other add and remove methods must call notifyDataSetChanged themselves. Static
 * helpers build text whose leading name is bold and coloured.
 */
package com.ellera.omegle;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

public class OmegleListAdapter extends BaseAdapter {

    private final ArrayList<OmegleListItem> listItems = new ArrayList<>();

    public static class OmegleListItem {

        private final Spanned eventMessage;
        private final Date eventTime;

        private final Source messageSource;

        public enum Source {

            /**
             * getItemViewType returns the ordinal, so this order and getViewTypeCount must change
             * together.
             */
            system(R.layout.item_system), welcome(R.layout.item_welcome), userLeft(R.layout.item_user_left), userRight(R.layout.item_user_right),;

            private int layout;

            Source(int _layoutId) {
                layout = _layoutId;
            }

            public int getLayout() {
                return layout;
            }

        }

        public OmegleListItem(Source _s, Date _d, String _m) {
            messageSource = _s;
            eventTime = _d;
            Pattern p = Pattern.compile("http://([a-z0-9-]+\\.)+[a-z]+(\\S*)?\\b");
            // wrap every http link in an anchor tag
            eventMessage = Html.fromHtml(p.matcher(TextUtils.htmlEncode(_m)).replaceAll("<a href=\"$0\">$0</a>"));
        }

        /**
         * Keeps the given spans as they are, with no link detection.
         */
        public OmegleListItem(Source _s, Date _d, Spanned sp) {
            messageSource = _s;
            eventTime = _d;
            eventMessage = sp;
        }

        public Source getMessageSource() {
            return this.messageSource;
        }

        public Date getEventTime() {
            return eventTime;
        }

        public Spanned getEventMessage() {
            return eventMessage;
        }

    }

    public static SpannableString buildSpannableEasy(Resources r, int which, String unspannedString) {
        int color;
        // A which of 1 picks the left-user colour, and any other value picks the right-user
        // colour.
        if (which == 1)
            color = r.getColor(R.color.userLeftBackgroundColor);
        else
            color = r.getColor(R.color.userRightBackgroundColor);
        return buildSpannableString(color, '@', unspannedString);
    }

    public static SpannableString buildSpannableString(int color, char delimiter, String unspannedString) {

        String tmpString = unspannedString;

        // extract the name and eventually the message
        final int atIndex;
        // atIndex is the first delimiter position in the original string, or its length if there
        // is none.
        int temp = tmpString.indexOf(delimiter);
        if (temp == -1) {
            // no pattern found, the whole string goes
            atIndex = unspannedString.length();
        } else {
            atIndex = temp;
        }

        // strip the delimiter from the displayed text
        tmpString = tmpString.replace(String.valueOf(delimiter), "");

        // the string to be displayed with the new shitz
        SpannableString ssb = new SpannableString(tmpString);

        // set the color
        ForegroundColorSpan fcs = new ForegroundColorSpan(color);
        // and some bold for the name
        StyleSpan bss = new StyleSpan(Typeface.BOLD);

        // apply them
        ssb.setSpan(bss, 0, atIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        // For Stranger@: hi the text becomes Stranger: hi with 0..8 styled. Later delimiters are
        // also removed, but they lie after atIndex, so the styled prefix is unaffected.
        ssb.setSpan(fcs, 0, atIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        return ssb;
    }

    public int getViewTypeCount() {
        return 4;
    }

    public int getItemViewType(int position) {
        // Tells ListView which pool to recycle from, so a convertView always has the layout of
        // this item's Source.
        return getItem(position).messageSource.ordinal();
    }

    public int getCount() {
        return listItems.size();
    }

    public OmegleListItem getItem(int position) {
        return listItems.get(position);
    }

    public long getItemId(int position) {
        // Ids are positions, so they do not stay the same across removals.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        OmegleListItem item = getItem(position);

        if (convertView == null) {

            // Inflated without a parent; the TextView is stored as the tag so recycled rows skip
            // findViewById.
            convertView = LayoutInflater.from(parent.getContext()).inflate(getItem(position).messageSource.layout, null);

            TextView tv = (TextView) convertView.findViewById(R.id.tv_message);

            // LinkMovementMethod makes the anchors built in the item constructor clickable.
            tv.setMovementMethod(LinkMovementMethod.getInstance());

            convertView.setTag(tv);
        }

        TextView messageView = (TextView) convertView.getTag();

        messageView.setText(item.eventMessage);

        return convertView;
    }

    public void addItem(OmegleListItem itemToAdd) {
        listItems.add(itemToAdd);
    }

    public void addItemAndInvalidate(OmegleListItem.Source s, String string) {
        // Wrapping in SpannableString skips the link-detecting constructor, so URLs here stay
        // plain text.
        addItemAndInvalidate(s, new SpannableString(string));
    }

    public void addItemAndInvalidate(OmegleListItem.Source s, Spanned string) {
        listItems.add(new OmegleListItem(s, new Date(), string));
        notifyDataSetChanged();
    }

    public void addCollection(List<OmegleListItem> itemsToAdd) {
        listItems.addAll(itemsToAdd);
    }

    /**
     * Empties the list without notifying the view.
     */
    public void removeAll() {
        while (!listItems.isEmpty()) {
            listItems.remove(0);
        }
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

}
