package com.obbelia.android;

import android.os.Bundle;

import com.obbelia.android.lib.model.DialogListener;
import com.obbelia.android.lib.model.BillingMessage;
import com.obbelia.android.lib.model.ServiceDetails;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Dialog action whose whole UI description is held in one DialogWrapper. It is built from XML, or
 * restored from the Bundle that toBundle writes.
 */
public final class DialogAction implements Action {
	private DialogWrapper wrapper;

	public DialogAction(Bundle bundle) {
		// toBundle omits the WRAPPER entry when wrapper is null, so in that case null is passed on
		// here.
		wrapper = new DialogWrapper(bundle.getBundle("com.obbelia.android.bundle.WRAPPER"));
	}

	protected DialogAction(XmlPullParser xml) throws IOException, XmlPullParserException {
		DialogBuilder dialogBuilder = new DialogBuilder();
		if (xml.getEventType() != XmlPullParser.START_TAG || !"action".equalsIgnoreCase(xml.getName()))
			String.format("DcbDialogAction(XmlPullParser) : current tag is <%s> instead of <action>", new Object[] { xml.getName() });
		// The loop runs until the first END_TAG (3) or END_DOCUMENT (1). Every child branch must
		// consume its own end tag, or that tag would end the action early.
		for (int event = xml.next(); event != XmlPullParser.END_DOCUMENT && event != XmlPullParser.END_TAG; event = xml.next())
			if (event == XmlPullParser.START_TAG) {
				String tag = xml.getName();
				if (tag.equalsIgnoreCase("text"))
					dialogBuilder.setText(xml.nextText());
				else if (tag.equalsIgnoreCase("webview"))
					dialogBuilder.setWebView(xml.nextText());
				else if (tag.equalsIgnoreCase("input")) {
					String label = xml.getAttributeValue(null, "label");
					String param = xml.getAttributeValue(null, "param");
					String value = xml.getAttributeValue(null, "value");
					String pattern = xml.getAttributeValue(null, "pattern");
					String error_label = xml.getAttributeValue(null, "error_label");
					// The crypt flag is read from the compact attribute. Both it and remember
					// default to true.
					boolean crypt = StringUtils.readBoolean(xml, "compact", true);
					boolean save = StringUtils.readBoolean(xml, "remember", true);
					int inputType = StringUtils.readInt(xml, "type", 1);
					dialogBuilder.addInput(label, param, value, pattern, error_label, inputType, save, crypt);
					StringUtils.skipTag(xml);
				} else if (tag.equalsIgnoreCase("checkbox")) {
					String label = xml.getAttributeValue(null, "label");
					String param = xml.getAttributeValue(null, "param");
					String error_label = xml.getAttributeValue(null, "error_label");
					boolean defaultVal = StringUtils.readBoolean(xml, "checked", false);
					boolean save = StringUtils.readBoolean(xml, "remember", true);
					String expected = xml.getAttributeValue(null, "expected");
					int expectedInt = 0;
					if (expected != null) {
						// expected is stored as 0 when absent or unrecognised, 1 for "true" and 2
						// for "false", matched without regard to case.
						if ("true".equalsIgnoreCase(expected))
							expectedInt = 1;
						else if ("false".equalsIgnoreCase(expected))
							expectedInt = 2;
					}
					dialogBuilder.addCheckbox(label, param, defaultVal, expectedInt, error_label, save);
					StringUtils.skipTag(xml);
				} else if (tag.equalsIgnoreCase("radiogroup")) {
					String param = xml.getAttributeValue(null, "param");
					String error_label = xml.getAttributeValue(null, "error_label");
					int selected = StringUtils.readInt(xml, "selected", 0);
					int expected = StringUtils.readInt(xml, "expected", -1);
					boolean save = StringUtils.readBoolean(xml, "remember", true);
					// There is no skipTag here because parseOptions already reads up to this
					// group's end tag.
					dialogBuilder.addRadioGroup(param, parseOptions(xml, "radiobutton"), selected, expected, error_label, save);
				} else if (tag.equalsIgnoreCase("select")) {
					String param = xml.getAttributeValue(null, "param");
					String error_label = xml.getAttributeValue(null, "error_label");
					int selected = StringUtils.readInt(xml, "selected", 0);
					int expected = StringUtils.readInt(xml, "expected", -1);
					boolean save = StringUtils.readBoolean(xml, "remember", true);
					dialogBuilder.addSelect(param, parseOptions(xml, "option"), selected, expected, error_label, save);
				} else if (tag.equalsIgnoreCase("accept_button"))
					dialogBuilder.setAcceptButton(xml.nextText());
				else if (tag.equalsIgnoreCase("cancel_button"))
					dialogBuilder.setCancelButton(xml.nextText());
				else if (tag.equalsIgnoreCase("show_icon")) {
					dialogBuilder.showIcon();
					StringUtils.skipTag(xml);
				} else {
					String.format("DcbDialogAction(XMLPullParser) : unexpected tag \"%s\"", new Object[] { tag });
					StringUtils.skipTag(xml);
				}
			}

		wrapper = dialogBuilder.build();
	}

	/**
	 * Collects the matching children up to the enclosing END_TAG. Other child tags are stepped
	 * over, and an empty group gives an empty array.
	 */
	private static DialogOption[] parseOptions(XmlPullParser xml, String tagname) throws IOException, XmlPullParserException {
		ArrayList<DialogOption> result = new ArrayList<DialogOption>();
		for (int event = xml.next(); event != XmlPullParser.END_DOCUMENT && event != XmlPullParser.END_TAG; event = xml.next())
			if (xml.getEventType() == XmlPullParser.START_TAG && xml.getName().equalsIgnoreCase(tagname)) {
				String label = xml.getAttributeValue(null, "label");
				String value = xml.getAttributeValue(null, "value");
				result.add(new DialogOption(label, value));
				StringUtils.skipTag(xml);
			} else if (event == XmlPullParser.START_TAG)
				StringUtils.skipTag(xml);

		return result.toArray(new DialogOption[result.size()]);
	}

	@Override
	public final Bundle toBundle() {
		Bundle bundle = new Bundle();
		bundle.putString("com.obbelia.android.bundle.NAME", "DCB Dialog");
		bundle.putString("com.obbelia.android.bundle.TYPE", "ui_dialog");
		if (wrapper != null)
			bundle.putBundle("com.obbelia.android.bundle.WRAPPER", wrapper.toBundle());
		String.format("bundle: %s", new Object[] { bundle.toString() });
		return bundle;
	}

	@Override
	public final void addParam(Param param) {
	}

	@Override
	public final void execute(ServiceDetails service, BillingMessage message, DialogListener actionHandler) {
		// actionHandler is used without a null check, so callers must pass one.
		actionHandler.showDialog(wrapper);
	}

	@Override
	public final String getName() {
		return "DCB Dialog";
	}
}
