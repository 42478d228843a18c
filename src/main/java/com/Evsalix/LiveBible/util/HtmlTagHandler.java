package com.Evsalix.LiveBible.util;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Renders the list tags that Html.fromHtml leaves out: ul, ol and li, each item on its own line
 * with a bullet or its number.
 *
 * @param level the list nesting level the text starts at
 * @param index the number of the last item already shown in an ordered list
 */
public class HtmlTagHandler implements Html.TagHandler {

	private int mLevel;
	private int mIndex;
	private boolean mOrdered;
	private final Deque<int[]> mOuterLists = new ArrayDeque<>();

	public HtmlTagHandler(int level, int index) {
		mLevel = level;
		mIndex = index;
	}

	@Override
	public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
		if ("ul".equalsIgnoreCase(tag) || "ol".equalsIgnoreCase(tag)) {
			if (opening) {
				mOuterLists.push(new int[] { mOrdered ? 1 : 0, mIndex });
				mOrdered = "ol".equalsIgnoreCase(tag);
				mLevel++;
				mIndex = 0;
			} else {
				mLevel = Math.max(0, mLevel - 1);
				if (!mOuterLists.isEmpty()) {
					int[] outer = mOuterLists.pop();
					mOrdered = outer[0] != 0;
					mIndex = outer[1];
				}
			}
			newLine(output);
		} else if ("li".equalsIgnoreCase(tag)) {
			if (opening) {
				newLine(output);
				for (int i = 1; i < mLevel; i++) {
					output.append("    ");
				}
				output.append(mOrdered ? (++mIndex) + ". " : "\u2022 ");
			} else {
				newLine(output);
			}
		}
	}

	private static void newLine(Editable output) {
		if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
			output.append('\n');
		}
	}
}
