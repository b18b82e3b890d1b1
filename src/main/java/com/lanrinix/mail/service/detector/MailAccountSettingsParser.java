/*
 * Reads the mail server settings XML into an ordered list of settings providers. parseSettings
 * walks each child of the root, and readSettingsProvider builds one provider per mailServer
 * element from its name attribute. readSettings turns each settings element into one Options from
 * its property name and value attributes, which goes into the provider's receive or send list
 * according to the type attribute. Unknown child tags are skipped, while an unknown provider name
 * or settings type aborts with an exception.
 */
package com.lanrinix.mail.service.detector;

import android.content.res.XmlResourceParser;

import com.lanrinix.mail.model.Options;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.LinkedList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * <p>
 * Parses XML file of mail server settings.
 * </p>
 * 
 */
class MailAccountSettingsParser {

	// ===========================================================
	// Constants
	// ===========================================================

	private static final String ATTR_NAME = "name";
	private static final String ATTR_TYPE = "type";
	private static final String ATTR_VALUE = "value";

	private static final String PROVIDER_GMAIL = "Gmail";
	private static final String PROVIDER_ICLOUD = "ICloud";
	private static final String PROVIDER_OUTLOOK = "Outlook";
	private static final String PROVIDER_YAHOO = "Yahoo";
	private static final String PROVODER_GENERIC = "Generic";

	private static final String TAG_MAIL_SERVER = "mailServer";
	private static final String TAG_PROPERTY = "property";
	private static final String TAG_ROOT = "mailServers";
	private static final String TAG_SETTINGS = "settings";

	// ===========================================================
	// Fields
	// ===========================================================

	private final Collection<MailServerSettingsProvider> settingsProviders;

	// ===========================================================
	// Constructors
	// ===========================================================

	public MailAccountSettingsParser() {
		settingsProviders = new LinkedList<MailServerSettingsProvider>();
	}

	// ===========================================================
	// Getters / Setters
	// ===========================================================

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================

	// ===========================================================
	// Methods
	// ===========================================================

	public void parseSettings(final XmlResourceParser xmlResources) throws XmlPullParserException, IOException {

		/*
		 * <mailServers> <mailServer name="Gmail"> <settings type="INCOMING"> <property name="" value=""/> <property name="" value=""/> </settings> <settings
		 * type="OUTGOING"> <property name="" value=""/> </settings> </mailServer> </mailServers>
		 */
		xmlResources.nextToken();
		xmlResources.nextTag();
		// Throws unless the parser now sits on the mailServers start tag.
		xmlResources.require(XmlPullParser.START_TAG, null, TAG_ROOT);

		// The loop ends at the root's closing tag, because each child handler consumes its own
		// subtree up to its end tag.
		while (xmlResources.next() != XmlPullParser.END_TAG) {
			if (xmlResources.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			// Providers are appended in document order, which is the order the checker tries them
			// in.
			this.settingsProviders.add(readSettingsProvider(xmlResources));
		}
	}

	private MailServerSettingsProvider readSettingsProvider(final XmlResourceParser xmlResources) throws XmlPullParserException, IOException {

		xmlResources.require(XmlPullParser.START_TAG, null, TAG_MAIL_SERVER);
		final String settingsName = xmlResources.getAttributeValue(null, ATTR_NAME);
		// The provider is created before its settings are read so that each settings block can go
		// straight into its lists.
		final AbstractSettingsProvider settingsProvider = createSettingsProvider(settingsName);
		while (xmlResources.next() != XmlPullParser.END_TAG) {
			if (xmlResources.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			final String tagName = xmlResources.getName();
			if (TAG_SETTINGS.equals(tagName)) {
				// Enum.valueOf throws IllegalArgumentException for any type other than INCOMING or
				// OUTGOING, and NullPointerException if the attribute is absent.
				final MailServerSettingsType settingsType = MailServerSettingsType.valueOf(xmlResources.getAttributeValue(null, ATTR_TYPE));
				// Several settings blocks of the same type become several candidates, kept in
				// document order.
				final Options options = readSettings(xmlResources);
				switch (settingsType) {
				case INCOMING: {
					settingsProvider.getReceiveSettings().add(options);
					break;
				}
				case OUTGOING: {
					settingsProvider.getSendSettings().add(options);
					break;
				}
				default: {
					throw new IllegalArgumentException(MessageFormat.format("Unsupported settings name \"{0}\"", settingsType.name()));
				}
				}
			} else {
				// Any other child element is skipped along with its whole subtree.
				skip(xmlResources);
			}
		}

		return settingsProvider;
	}

	private Options readSettings(final XmlResourceParser xmlResources) throws XmlPullParserException, IOException {

		xmlResources.require(XmlPullParser.START_TAG, null, TAG_SETTINGS);
		final Options options = new Options();
		while (xmlResources.next() != XmlPullParser.END_TAG) {
			if (xmlResources.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			xmlResources.require(XmlPullParser.START_TAG, null, TAG_PROPERTY);
			options.put(xmlResources.getAttributeValue(null, ATTR_NAME), xmlResources.getAttributeValue(null, ATTR_VALUE));
			// Moves to the property's end tag, so a property must be empty: a child element or
			// non-whitespace text inside it makes nextTag throw.
			xmlResources.nextTag();
		}
		return options;
	}

	private void skip(final XmlPullParser parser) throws XmlPullParserException, IOException {

		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		// Depth starts at 1 for the current start tag, each nested start adds one and each end
		// subtracts one, so for <a><b/></a> the depths go 2, 1, 0 and the method returns after
		// reading </a>.
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
			case XmlPullParser.END_TAG: {
				--depth;
				break;
			}
			case XmlPullParser.START_TAG: {
				++depth;
				break;
			}
			default: {
				// do nothing
			}
			}
		}
	}

	/**
	 * Names are matched exactly and case-sensitively against the PROVIDER_ constants and
	 * PROVODER_GENERIC; any other name, including a missing one, throws.
	 */
	private AbstractSettingsProvider createSettingsProvider(final String settingsName) {
		final AbstractSettingsProvider settingsProvider;
		if (PROVIDER_GMAIL.equals(settingsName)) {
			settingsProvider = new GmailServerSettingsProvider();
		} else if (PROVIDER_ICLOUD.equals(settingsName)) {
			settingsProvider = new ICloudServerSettingsProvider();
		} else if (PROVIDER_OUTLOOK.equals(settingsName)) {
			settingsProvider = new OutlookServerSettingsProvider();
		} else if (PROVIDER_YAHOO.equals(settingsName)) {
			settingsProvider = new YahooServerSettingsProvider();
		} else if (PROVODER_GENERIC.equals(settingsName)) {
			settingsProvider = new GenericImapSettingsProvider();
		} else {
			throw new IllegalArgumentException(MessageFormat.format("Unsupported settings name \"{0}\"", settingsName));
		}
		return settingsProvider;
	}

	/**
	 * Returns the live list the parser filled, which is empty until parseSettings has run.
	 */
	public Collection<MailServerSettingsProvider> getSettingsProviders() {
		return settingsProviders;
	}

}
