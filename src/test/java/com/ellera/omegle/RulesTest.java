/*
 * Checks rules inside ApiHelper and OmegleListAdapter directly. Server events are fed by
 * reflection to ApiHelper's private processEvents, to see which server messages are shown and that
 * an error ends the chat. List items are built by hand to check link spans, view types and row
 * gravity for each source. buildSpannableEasy is called both with and without its name delimiter.
 */
package com.ellera.omegle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.res.Resources;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.widget.ListView;
import android.widget.TextView;

import com.belvanor.photoswapper.api.ApiHelper;
import com.ellera.omegle.OmegleListAdapter.OmegleListItem;
import com.ellera.omegle.OmegleListAdapter.OmegleListItem.Source;

import org.json.JSONArray;
import org.junit.Test;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.List;

public class RulesTest extends AppTest {

    @Test
    public void serverMessagesShowOnceUnlessAboutMobileAndAnErrorEndsTheChat() throws Exception {
        launch();
        connectWithStranger();
        // processEvents is private, so reflection feeds it events in the form of the server's JSON
        // array.
        Method processEvents = ApiHelper.class.getDeclaredMethod("processEvents", JSONArray.class);
        processEvents.setAccessible(true);
        processEvents.invoke(OmegleApplication.getApiHelper(), new JSONArray("[[\"serverMessage\",\"Be nice\"],"
                + "[\"serverMessage\",\"Be nice\"],[\"serverMessage\",\"Get the mobile app\"],[\"serverMessage\",\"Be kind\"],"
                + "[\"serverMessage\",\"Be nice\"],[\"error\",\"Server down\"]]"));
        List<String> lines = lines();
        // A server message equal to the one just before it is dropped, and so is the one about the
        // mobile app, while Be nice after Be kind shows again; the error is shown as a line.
        assertEquals(List.of("Be nice", "Be kind", "Be nice", "Server down"), lines.subList(lines.size() - 4, lines.size()));
        // The error also disables the text field.
        assertFalse(view(R.id.et).isEnabled());
    }

    @Test
    public void listItemsLinkHttpAddressesAndTakeTheRowOfTheirSource() {
        Spanned message = new OmegleListItem(Source.userLeft, new Date(),
                "<b>see</b> http://example.org/a?b=1&c=2 or https://example.org now").getEventMessage();
        assertEquals("<b>see</b> http://example.org/a?b=1&c=2 or https://example.org now", message.toString());
        // Only the http address becomes a link, keeping its query and ending at the space; the
        // https address gets none, and the text keeps its tags literally.
        URLSpan[] links = message.getSpans(0, message.length(), URLSpan.class);
        assertEquals(1, links.length);
        assertEquals("http://example.org/a?b=1&c=2", links[0].getURL());

        OmegleListAdapter adapter = new OmegleListAdapter();
        ListView parent = new ListView(app());
        int[] gravities = new int[4];
        // Sources are added in ordinal order, so each position equals its source's ordinal, and
        // the view type must match it.
        for (Source source : Source.values()) {
            adapter.addItemAndInvalidate(source, source.name());
            int position = adapter.getCount() - 1;
            assertEquals(source.ordinal(), adapter.getItemViewType(position));
            TextView row = (TextView) adapter.getView(position, null, parent);
            assertEquals(source.name(), row.getText().toString());
            gravities[position] = row.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
        }
        // The first source is centred, the next two sit on the left and the last one on the right.
        assertArrayEquals(new int[]{Gravity.CENTER_HORIZONTAL, Gravity.LEFT, Gravity.LEFT, Gravity.RIGHT}, gravities);
    }

    @Test
    public void spannableNamesAreBoldAndColouredUpToTheDelimiter() {
        Resources resources = app().getResources();
        // The part before @ is the name: the @ is removed, and Stranger 1, 10 characters long, is
        // made bold and given the colour for index 1.
        Spanned named = OmegleListAdapter.buildSpannableEasy(resources, 1, "Stranger 1@ is here");
        assertEquals("Stranger 1 is here", named.toString());
        ForegroundColorSpan colour = named.getSpans(0, named.length(), ForegroundColorSpan.class)[0];
        assertEquals(resources.getColor(R.color.userLeftBackgroundColor), colour.getForegroundColor());
        assertEquals(10, named.getSpanEnd(colour));
        assertEquals(10, named.getSpanEnd(named.getSpans(0, named.length(), StyleSpan.class)[0]));

        // With no @, the whole text of 7 characters is coloured, here with the colour for index 2.
        Spanned whole = OmegleListAdapter.buildSpannableEasy(resources, 2, "No name");
        colour = whole.getSpans(0, whole.length(), ForegroundColorSpan.class)[0];
        assertEquals(resources.getColor(R.color.userRightBackgroundColor), colour.getForegroundColor());
        assertEquals(7, whole.getSpanEnd(colour));
    }

    private android.content.Context app() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }
}
