/*
 * Reads an offers XML response into two places: triggers and error text go into the OffersResponse
 * given at construction, and app offers are returned as an array. parse creates a pull parser,
 * makes a fresh offers list and runs parseOffersResponse. That method descends offers_response,
 * then offers, building a TriggerAction for each event element and sending each apps element to
 * parseApps. Unrecognised elements are passed over whole by skipElement. The offers list is shared
 * state that parse must create before parseApps adds to it.
 */
package com.obbelia.android;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class OffersParser {
	private Context context;

	private com.obbelia.android.lib.model.OffersResponse response;
	/**
	 * Replaced by each parse call, so offers from an earlier call are not returned again.
	 */
	private ArrayList offers;

	public OffersParser(Context context, com.obbelia.android.lib.model.OffersResponse response) {
		this.context = context;
		this.response = response;
	}

	private void parseOffersResponse(XmlPullParser parser)
	throws IOException, XmlPullParserException {
		// The nested loops share one parser, and the offers_response and offers loops end only at
		// END_DOCUMENT, not at their element's end tag. Once offers starts, every later element in
		// the document is handled at the offers level.
		for(int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if(parser.getEventType() == XmlPullParser.START_TAG) {
				if(parser.getName().equalsIgnoreCase("offers_response")) {
					for(int responseEvent = parser.next(); responseEvent != XmlPullParser.END_DOCUMENT; responseEvent = parser.next()) {
						if(parser.getEventType() == XmlPullParser.START_TAG) {
							if(parser.getName().equalsIgnoreCase("error")) {
								// nextText returns the element's text and leaves the parser on its
								// end tag.
								response.setError(parser.nextText());
							} else if(parser.getName().equalsIgnoreCase("offers")) {
								for(int offersEvent = parser.next(); offersEvent != XmlPullParser.END_DOCUMENT; offersEvent = parser.next()) {
									if(parser.getEventType() == XmlPullParser.START_TAG) {
										if(parser.getName().equalsIgnoreCase("event")) {
											// The event start tag is consumed before
											// SmsAction.parseTrigger reads the parser. The loop's
											// first check uses this saved triggerEvent, not an event
											// read after parseTrigger.
											int triggerEvent = parser.next();
											TriggerAction trigger = SmsAction.parseTrigger(parser);
											// Ends at the first END_TAG seen at this level,
											// normally the event's own end tag. This holds because
											// each action loop and each skipped child consumes its
											// own end tag.
											for(; triggerEvent != XmlPullParser.END_DOCUMENT; triggerEvent = parser.next()) {
												if(triggerEvent == XmlPullParser.END_TAG) {
													break;
												} else if(parser.getEventType() == XmlPullParser.START_TAG) {
													if(parser.getName().equalsIgnoreCase("action")) {
														Action action = SmsAction.fromXml(context, parser); 
														String actionMessage = "Action: " + (action == null ? null : action.getName());
														// A dialog action has already read up to its own end
														// tag. Others are read up to the first end tag after
														// the action start tag; params children are handed to
														// parseActionParams.
														int actionEvent = action instanceof DialogAction ? XmlPullParser.END_TAG : parser.next();
														// Only params children are parsed. Any other child's
														// end tag, or the action's own end tag, stops this
														// loop.
														for(; actionEvent != XmlPullParser.END_DOCUMENT && actionEvent  != XmlPullParser.END_TAG; actionEvent = parser.next()) {
															if(parser.getEventType() == XmlPullParser.START_TAG) {
																if(parser.getName().equalsIgnoreCase("params")) {
																	parseActionParams(parser, action);
																}
															}
														}
														// A null action is left out of the trigger, but the
														// parser has still been moved past its element.
														if(action != null) {
															trigger.addReaction(action);
														}
													} else skipUnknownElement(parser);
												}
											}
											// The trigger is added even when it gathered no
											// actions.
											response.addTrigger(trigger);
										} else if(parser.getName().equalsIgnoreCase("apps"))
											parseApps(parser);
										else
											skipUnknownElement(parser);
									}
								}
							} else
								skipUnknownElement(parser);
						}
					}
				} else
					skipUnknownElement(parser);
			}
		}
	}

	/**
	 * Reads param children of a params element up to the first end tag. Because skipElement
	 * consumes each param's end tag, that first end tag is normally the params end tag. required
	 * defaults to false when absent, and Boolean.parseBoolean turns any text other than "true"
	 * (ignoring case) into false.
	 */
	private static void parseActionParams(XmlPullParser parser, Action action)
	throws IOException, XmlPullParserException {
		for(int event = parser.next(); event != XmlPullParser.END_DOCUMENT && event  != XmlPullParser.END_TAG; event = parser.next()) {
			if(parser.getEventType() == XmlPullParser.START_TAG) {
				if(parser.getName().equalsIgnoreCase("param")) {
					String paramName = parser.getAttributeValue(null, "name");
					String paramValue = parser.getAttributeValue(null, "value");
					String isRequired = parser.getAttributeValue(null, "required");
					boolean required = false;
					if(isRequired != null)
						required = Boolean.parseBoolean(isRequired);
					action.addParam(new Param(paramName, paramValue, required));
					// Without this, an empty param's own end tag would end the loop after the
					// first param.
					skipElement(parser);
				}
			}
		}
	}

	/**
	 * Builds one Offer per app child of apps and appends it to the list created by parse. id and
	 * price_code may be null. A missing or non-numeric credits attribute aborts the whole parse,
	 * because Integer.parseInt throws NumberFormatException on null as well.
	 */
	private void parseApps(XmlPullParser parser)
	throws IOException, XmlPullParserException {
		for(int event = parser.next(); event != XmlPullParser.END_DOCUMENT && event  != XmlPullParser.END_TAG; event = parser.next()) {
			if(parser.getEventType() == XmlPullParser.START_TAG) {
				if(parser.getName().equalsIgnoreCase("app")) {
					com.obbelia.android.lib.model.Offer offer = new com.obbelia.android.lib.model.Offer();

					// Attributes must be read while the parser is still on the app start tag,
					// since the loop below moves it away.
					offer.setId(parser.getAttributeValue(null, "id"));
					offer.setPriceCode(parser.getAttributeValue(null, "price_code"));

					try {
						offer.setCredits(Integer.parseInt(parser.getAttributeValue(null, "credits")));
					} catch(NumberFormatException e) {
						throw new ActionException(false, -5, "offers_response/apps/app@credits should be integer value");
					}

					// nextText and skipUnknownElement each leave the parser on a child's end tag,
					// which the loop's next() steps past. The first END_TAG reached here is
					// therefore the app's own. Text values are trimmed, and category text is read
					// and discarded.
					for(int appEvent = parser.next(); appEvent != XmlPullParser.END_DOCUMENT && appEvent  != XmlPullParser.END_TAG; appEvent = parser.next()) {
						if(parser.getEventType() == XmlPullParser.START_TAG) {
							if(parser.getName().equalsIgnoreCase("title")) {
								offer.setName(parser.nextText().trim());
								String nameMessage = "OfferParser: offer name - " + offer.getName();
							} else if(parser.getName().equalsIgnoreCase("description")) {
								offer.setDescription(parser.nextText().trim());
								String descriptionMessage = "OfferParser: offer description - " + offer.getDescription();
							} else if(parser.getName().equalsIgnoreCase("category")) {
								parser.nextText();
							} else if(parser.getName().equalsIgnoreCase("download_url")) {
								offer.setDownloadUrl(parser.nextText().trim());
							} else if(parser.getName().equalsIgnoreCase("image_url")) {
								offer.setImageUrl(parser.nextText().trim());
							} else {
								skipUnknownElement(parser);
							}
						}
					}

					offers.add(offer);
				} else {
					skipUnknownElement(parser);
				}
			}
		}
	}

	// Advances the parser to the end tag of the current element, past any children, or to the end
	// of the document.
	private static void skipElement(XmlPullParser parser)
	throws IOException, XmlPullParserException {
		// depth counts open elements. For <a><b/></a> entered on a: b's start makes 2, b's end
		// drops it to 1, and a's end drops it to 0 and stops. Because of ||, --depth runs only on
		// END_TAG events.
		for(int depth = 1, event = parser.next(); event != XmlPullParser.END_DOCUMENT && (event != XmlPullParser.END_TAG || --depth > 0); event = parser.next()) {
			if(event == XmlPullParser.START_TAG)
				depth++;
		}
	}

	private static void skipUnknownElement(XmlPullParser parser)
	throws IOException, XmlPullParserException {
		skipElement(parser);
	}

	/**
	 * Returns offers in document order. An IOException is rethrown unchanged; any other exception,
	 * XML errors included, is turned into an ActionException with code -5 and a message starting
	 * "reason: ".
	 */
	public final com.obbelia.android.lib.model.Offer[] parse(InputStream in)
	throws IOException {
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(in, null);

			offers = new ArrayList();
			parseOffersResponse(parser);
			com.obbelia.android.lib.model.Offer[] resp = new com.obbelia.android.lib.model.Offer[offers.size()];
			String countMessage = "OfferParser: " + offers.size() + " offers found";
			return (com.obbelia.android.lib.model.Offer[]) offers.toArray(resp);
		} catch(Exception e) {
			e.printStackTrace();
			if(e instanceof IOException)
				throw (IOException) e;
			throw new ActionException(false, -5, "reason: " + e.getMessage());
		}
	}
}
