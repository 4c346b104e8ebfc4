/*
 * Tracks whether phone numbers are online by posting XML get_status requests to the personal
 * account's host and caching the parsed answers in a map keyed by normalised number. Callers ask
 * about one number (queryStatus, getStatus) or a whole contact (getStatusForContact), and these
 * may send a request on demand. Contacts can also register listeners. syncStatuses gathers their
 * numbers into pendingNumbers, sends them in one batch on a background thread and then calls each
 * non-null listener. start schedules a quick periodic sync and a full one, both gated on the
 * hosting activity's selected page and on SIP registration, and stop shuts them down. When the SIP
 * connection is down or the host answers 400 or 500, markAllOffline turns cached Online entries
 * into Offline and notifies listeners.
 */
package com.talradex.helpers;

import android.content.Context;
import android.graphics.Color;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.talradex.GanymedeManager;
import com.talradex.LinphoneManager;
import com.talradex.WorldPhone;
import com.talradex.activities.LinphoneActivity;
import com.talradex.net.RestClient;
import com.talradex.services.LinphoneService;
import com.talradex.worldphone.R;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import app.account.SipAccount;
import contacts.Contact;
import http.RequestMethod;
import logging.Logger;
import app.numbers.NumberManager.NumberEntry;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.math.NumberUtils;
import org.linphone.core.LinphoneCore;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Manages online status of the client referenced by the specified phone number
 */
public class StatusManager 
{
	/**
	 * Cache from normalised number to last known status. It stays null until the first response is
	 * parsed, so every reader checks for null first.
	 */
	Map<String, Consts.ConnectionStatus> statuses = null;
	/**
	 * Contacts whose status is displayed, each with the callback fired after a sync. After
	 * removeListener a contact maps to null: its numbers are still synced, but nothing is notified
	 * for it.
	 */
	Map<Contact, StatusListener> listeners = null;
	/**
	 * Numbers waiting for the next batch request. flushPendingNumbers sends the whole set in one
	 * request.
	 */
	Set<String> pendingNumbers = new HashSet<>();;
	/**
	 * True while a syncStatuses worker thread runs. While it is set, further syncs return early
	 * and queryStatus sends no request of its own.
	 */
	boolean syncing = false;
	ScheduledExecutorService fullSyncExecutor = null;
	ScheduledExecutorService quickSyncExecutor = null;
	/**
	 * Activity passed to start. The scheduled tasks cast it to LinphoneActivity to read its
	 * selected page.
	 */
	Context context = null;
	
	/**
	 * Time each normalised number was last let through by isDue, used to throttle repeated
	 * single-number requests.
	 */
	private Map<String, Calendar > lastQueried = new HashMap<String, Calendar>();
	
	/**
	 * Returns true and stamps the current time when the number is new or was last stamped more
	 * than ten seconds ago. Otherwise it returns false and keeps the old stamp, so frequent calls
	 * don't extend the window: calls at t=0, t=4 and t=12 give true, false, true, and the stamp
	 * becomes t=12.
	 */
	private boolean isDue(String number)
	{
		boolean due = true;
		if(lastQueried.containsKey(number))
		{
			Calendar cutOffTime = Calendar.getInstance();
			cutOffTime.add(Calendar.SECOND, -10); //don't query the host for the same number if asked less than 10 seconds ago.
			
			if(lastQueried.get(number).before(cutOffTime))
				lastQueried.put(number, Calendar.getInstance());
			else
				due = false;
		}
		else
			lastQueried.put(number, Calendar.getInstance());
		
		return due;
	}

    /**
     * Strips the link-local component, spaces and dashes from a phone number and formats it as follows: +61412345678:01234-524242 => +61412345678
     * Returns an empty string if the number is not usable.
     */
    public String normalizeNumber(String number)
    {
        // Null or blank input gives the empty string, which every caller treats as "skip this
        // number".
        if(number == null || number.trim().isEmpty())
            return "";

        // The "+" test is made on the raw input, before the link-local part, spaces and dashes are
        // removed.
        boolean isCleanNumber = number.startsWith("+");

        if(number.contains(":")) //strip off link-local component such as ":01280-01920"
            number = number.substring(0, number.indexOf(":"));

        number = number.replace(" ","");
        number = number.replace("-", "");

        // A number without "+" must be numeric once a single leading zero is dropped. For example
        // "0412 345 678" becomes "0412345678" and passes, because "412345678" is numeric.
        if(!isCleanNumber)
        {
            if(number.startsWith("0"))
                isCleanNumber = NumberUtils.isNumber(number.substring(1));
            else
                isCleanNumber = NumberUtils.isNumber(number);
        }

        // Numbers of five characters or fewer, such as "+6141", are rejected before formatNumber
        // can add any prefix.
        if(!isCleanNumber || number.isEmpty() || number.length() <= 5)
            return "";

        return formatNumber(number);
    }
	
	/**
	 * Requests the connection statuses of the specified numbers from the host and stores the result
	 */
	private void sendStatusRequest(Set<String> numbers)
	{
        SipAccount personalAccount = WorldPhone.getInstance().getAccounts().get(Consts.AccountType.Personal);

		// A request goes out only with a non-empty token, at least one number and an active SIP
		// connection.
		if(personalAccount != null &&
			personalAccount.getToken() != null &&
			!personalAccount.getToken().isEmpty() && 
			numbers != null &&
			numbers.size() > 0 &&
			LinphoneManager.getInstance().IsConnected().connected)
		{
			try
			{	
				String payload;
				DocumentBuilderFactory dbf  = DocumentBuilderFactory.newInstance();
				javax.xml.parsers.DocumentBuilder docBuilder = dbf.newDocumentBuilder();
			
				Document doc = docBuilder.newDocument();
		
				Element root_element = doc.createElement("get_status");
				doc.appendChild(root_element);
				
				// Empty strings are skipped, so the body is a get_status root with one number
				// child per non-empty entry.
				for(String number : numbers)
				{
					if(!number.isEmpty())
					{
						Element numberElement = doc.createElement("number");
						numberElement.appendChild(doc.createTextNode(number));
						
						root_element.appendChild(numberElement);
					
					}
				}
				
				// Serialises the DOM to a string through a default identity transformer.
				DOMSource domSource = new DOMSource(doc);
				StringWriter writer = new StringWriter();
				StreamResult result = new StreamResult(writer);
				TransformerFactory tf = TransformerFactory.newInstance();
				javax.xml.transform.Transformer transformer = tf.newTransformer();
				transformer.transform(domSource, result);
                payload = writer.toString();

                RestClient client;
                try
                {
                    client = new RestClient(personalAccount.getBaseUrl(), "/api/devices/get_status?app_name=worldphone");
                    client.AddHeader("Content-Type", "application/xml");
                    client.AddHeader("Accept", WorldPhone.getInstance().getDiagnostics().getApiMimeType());
                    client.AddHeader("Accept", "application/xml");
					client.AddHeader("x-new-api-key", Consts.getApiKey());
                    client.AddHeader("Authorization", personalAccount.getTokenHeader());
                    client.AddHeader("x-new-api-key", Consts.getApiKey());
                    client.SetBody(payload);

                    client.Execute(RequestMethod.POST);
                    Logger.log("Http: get_status posted");

                    // The response code and body are read as soon as Execute returns.
                    int responseCode = client.getResponseCode();

                    // Only a 200 answer updates the cache. A 400 or 500 downgrades cached Online
                    // entries, and any other code is only logged, leaving the cache untouched.
                    if (responseCode == 200)
                    {
                        Logger.debug("get_status - responseCode == 200");
                        String response = client.getResponse();
                        parseStatusResponse(response);
                    }
                    else if (responseCode == 400)
                    {
                        markAllOffline();
                        Logger.log("get_status - responseCode == 400 - Unauthorised.");
                    }
                    else if (responseCode == 500)
                    {
                        markAllOffline();
                        Logger.log("get_status - responseCode == 500 - parameters/ headers are missing");
                    }
                    else
                    {
                        Logger.log("get_status - responseCode == " + responseCode);
                    }
                }
                catch (Exception e)
                {
                    // Network or client failures are logged here and the cache is left as it was.
                    Logger.error(e, "Http", "C: Error");
                    e.printStackTrace();
                }
			} 
			catch (Exception e) 
			{
				// This outer handler covers failures while building or serialising the XML
				// payload.
				WorldPhone.getInstance().getDiagnostics().logError("Thread interrupted.", e);
			}
		}
		else
		{
			// If a prerequisite is missing but the connection is up, for example when there is no
			// token or the set is empty, nothing changes.
			if(!LinphoneManager.getInstance().IsConnected().connected)
				markAllOffline();
		}
	}
	
	/**
	 * Parses the get_status response, in which each <object> tag holds:
	 * - <number>
	 * - <status>
	 * A status that is neither Online nor Offline is stored as Unknown.
	 */
	private void parseStatusResponse(String response)
	{
		if(statuses == null)
			// Written by the query and sync threads while the contact views read it.
			statuses = new ConcurrentHashMap< String, Consts.ConnectionStatus>();
		
		Consts.ConnectionStatus status = Consts.ConnectionStatus.Unchecked;
		
		try
		{
			// A null or empty response changes nothing beyond creating the empty cache.
			if(response!=null && !response.isEmpty()) 
			{
				Document doc = parseXml(response);
				// Every object element anywhere in the document is read, whatever its parent.
				NodeList objectList = doc.getElementsByTagName("object");
				
				for(int i = 0; i < objectList.getLength(); i++)
				{
					Node child = objectList.item(i);
					
					if (child.getNodeType() == Node.ELEMENT_NODE) 
				    {
						Element object = (Element) objectList.item(i);
						// Only the first number and the first status inside each object are used.
						// An object lacking either, or with empty text, is not stored.
						Element numberNode = (Element) object.getElementsByTagName("number").item(0);
						Element statusNode = (Element) object.getElementsByTagName("status").item(0);

						String number = "";
						if(numberNode != null)
						{
							number = numberNode.getFirstChild().getNodeValue();
						}
						
						String connStatus = "";
						if(statusNode != null)
							connStatus = statusNode.getFirstChild().getNodeValue();
						
						if(!number.isEmpty() && !connStatus.isEmpty())
						{
							if(connStatus.equals(Consts.ConnectionStatus.Online.getLabel()))
							{
								status = Consts.ConnectionStatus.Online;
							}
							else if (connStatus.equals(Consts.ConnectionStatus.Offline.getLabel()))
							{
								status = Consts.ConnectionStatus.Offline;
							}
							else
							{
								status = Consts.ConnectionStatus.Unknown;
							}
							
							// The number is stored exactly as the host returns it, so later
							// lookups hit only if the host echoes the normalised form that was
							// sent.
							statuses.put(number, status);
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			// An exception stops parsing at that object; entries already stored remain in the
			// cache.
			ex.printStackTrace();
		};
		
	}
	
	/**
	 * Returns the text between the first ":" and the first "@", so "sip:+61412345678@host" gives
	 * "+61412345678". Input lacking either character is returned unchanged.
	 */
	private String extractUser(String contactAddress) {
		String result = contactAddress;
		int start = contactAddress.indexOf(":");
		int end = contactAddress.indexOf("@");

		if (start != -1 && end != -1) {
			start++;
			result = contactAddress.substring(start, end);
		}
		return result;
	}
	
	/**
	 * Adds a listener for a Contact who is to be notified of a status change
	 */
	public void addListener(Contact contact, StatusListener listener)
	{
		if(listeners == null)
			listeners  = new HashMap<Contact, StatusListener>();
		
		// Contact is the key, so adding the same contact again replaces its listener.
		listeners.put(contact, listener);
	}
	
	public void addPendingNumber(String number)
	{
		if(pendingNumbers == null)
			pendingNumbers = new HashSet<String>();
		
		// The number is stored trimmed but not normalised; syncStatuses adds the formatted forms
		// separately.
		pendingNumbers.add(number.trim());
	}
	
	public Consts.ConnectionStatus getStatus(String phoneNumber)
	{
		// Shorthand for queryStatus with an on-demand request allowed.
		return queryStatus(phoneNumber, true);
	}
	
	/**
	 * Retrieves online status of the device associated with the specified phone number.
	 */
	public Consts.ConnectionStatus queryStatus(String phoneNumber, boolean retry)
	{
		Consts.ConnectionStatus status = Consts.ConnectionStatus.Unchecked;

		List<NumberEntry> numbers =  WorldPhone.getInstance().getNumberManager().getNumbers();

		// A number listed by the number manager is looked up as the device's own username
		// instead.
		if(numbers != null && numbers.size() > 0)
		{
			// The replacement is the stored SIP username, or "" when none is set. An empty value
			// then returns Unchecked at the blank check below.
			String divertedToDeviceNumber = WorldPhone.getInstance().getPreferences().getStringForResource(R.string.pref_username_key, "");
			for(NumberEntry number : numbers )
			{
				if(number.number.equals(phoneNumber))
					phoneNumber = divertedToDeviceNumber;
			}
		}
		
		if(phoneNumber.trim().isEmpty())
			return status;
		
		String normalisedNumber = normalizeNumber(phoneNumber);
		
		// Normalised numbers of eight characters or fewer are never looked up, so "+6141234"
		// returns Unchecked.
		if(normalisedNumber.isEmpty() || normalisedNumber.length() <= 8)
			return status;
		
		// A request needs retry, no running batch sync, a SIP connection, a number not asked in
		// the last ten seconds, and a caller off the main looper. isDue is evaluated last, so the
		// time is stamped only when the other conditions already pass.
		if(retry)
			if(!syncing && LinphoneManager.getInstance().IsConnected().connected && isDue(normalisedNumber) && Looper.myLooper() != Looper.getMainLooper())
			{
                Set<String> requestNumbers = new HashSet<>();

				if(!normalisedNumber.isEmpty())
				{
					requestNumbers.add(normalisedNumber);
                    sendStatusRequest(requestNumbers);
				}
			}
	
		// The answer always comes from the cache, whether or not a request was just made. A number
		// the host never reported stays Unchecked.
		if(statuses != null && statuses.containsKey(normalisedNumber))
			status = statuses.get(normalisedNumber);

		// A cached Online is reported as Offline while the SIP connection is down, without
		// changing the cache.
		if(LinphoneManager.getInstance() != null && !LinphoneManager.getInstance().IsConnected().connected && status.equals(Consts.ConnectionStatus.Online))
			return Consts.ConnectionStatus.Offline;
		else
			return status;
	}

	/**
	 * Retrieves the contact online status over all numbers assigned to the contact.
	 * Online is returned as soon as any number is online.
	 */
	public Consts.ConnectionStatus getStatusForContact(Contact contact, boolean retry)
	{
		Consts.ConnectionStatus status = Consts.ConnectionStatus.Unchecked;
		
		if(contact == null)
			return status;
		
		if(retry)
		{
            // Only numbers missing from the cache or still Unchecked are collected, and they are
            // sent together in one request. If the cache doesn't exist yet, every usable number is
            // sent.
            Set<String> numbers =  new HashSet<String>();

			for(String number : contact.getNumbers())
			{
				String normalisedNumber = normalizeNumber(number);
				
				// only request numbers whose status is not known yet
				if(normalisedNumber.isEmpty() || (statuses != null && (statuses.containsKey(normalisedNumber) && statuses.get(normalisedNumber) != Consts.ConnectionStatus.Unchecked) || (normalisedNumber.isEmpty())))
					continue;
				
				numbers.add(normalisedNumber);
			}
			
			if(numbers.size() > 0)
			{
                sendStatusRequest(numbers);
			}
		}
		
		// Any Online number returns Online at once. Otherwise the first Offline sticks, and
		// Unknown never replaces the result. Example: numbers cached as Unknown, Offline,
		// Unchecked give Offline, because the Unknown is skipped, the Offline is taken and the
		// Unchecked can no longer override it.
		if(statuses != null && statuses.size() > 0)
		{
			for(String number : contact.getNumbers())
			{
				String normalisedNumber = normalizeNumber(number);
				
				if(normalisedNumber.isEmpty())
					continue;
					
				if(statuses != null && statuses.containsKey(normalisedNumber))
				{
					if(statuses.get(normalisedNumber) == Consts.ConnectionStatus.Online)
						return Consts.ConnectionStatus.Online;
					
					if(statuses.get(normalisedNumber) != Consts.ConnectionStatus.Unknown && status != Consts.ConnectionStatus.Offline)
						status = statuses.get(normalisedNumber);
				}
			}
		}
		
		return status;
	}
	
	/**
	 * All queues every listened number again. WorldPhone skips numbers already pending or already
	 * cached as Unknown.
	 */
	public enum SyncScope
	{
		All,
		WorldPhone
	}
	/**
	 * Collects the numbers of all listened contacts and requests their statuses on a background thread.
	 * This method is synchronised to prevent concurrent execution
	 */
	public synchronized void syncStatuses(final SyncScope syncScope)
	{
		if(listeners == null)
			return;

		// The listeners are copied so the worker iterates a snapshot while contacts are added or
		// removed elsewhere.
		final Map<Contact, StatusListener> copy = new HashMap<Contact, StatusListener>();
		copy.putAll(listeners);
		
		// The synchronized method makes this check-and-set atomic between callers, so only one
		// worker runs; the worker clears the flag in its finally block.
		if(listeners == null || syncing)
			return;
		
		syncing = true;
		
		new Thread(new Runnable() 
		{
			@Override
	        public void run() 
			{			
				try
				{
					for(Map.Entry<Contact, StatusListener> entry : copy.entrySet())
					{
						for(String number : entry.getKey().getNumbers())
						{
							// These numbers bypass normalizeNumber. A leading "+", or a fully
							// numeric string longer than five characters, is accepted, so
							// "0412-345-678" is dropped because of its dashes.
							boolean isCleanNumber = number.startsWith("+");
								
							if(!isCleanNumber)
							{
								if(NumberUtils.isNumber(number))
									isCleanNumber = true;
							}
							
							if(isCleanNumber && !number.isEmpty() && number.length() > 5)
							{
								String normalisedNumber = formatNumber(number);
								
								switch(syncScope)
								{
								    case All:
								    {
								      if(!pendingNumbers.contains(normalisedNumber))
								        pendingNumbers.add(normalisedNumber);
								      
								      break;
								    }
								    case WorldPhone:
								    {
								      if(statuses != null)
								      {
								        // && binds tighter than ||, so a number is skipped when it
								        // is cached as Unknown or is already pending.
								        if(statuses.containsKey(normalisedNumber) && statuses.get(normalisedNumber) == Consts.ConnectionStatus.Unknown || pendingNumbers.contains(normalisedNumber))
								          continue;
								      }
								      else if(pendingNumbers.contains(normalisedNumber))
								        continue;
								      
								      pendingNumbers.add(normalisedNumber);
								      break;
								    }
								}
							}
						}
					}
				
					// Sends every pending number, both those gathered now and those added earlier,
					// in one request before any listener is notified.
					flushPendingNumbers();
					
					for(Map.Entry<Contact, StatusListener> entry : copy.entrySet())
					{
						// Listeners run on this worker thread, and an exception from one is
						// swallowed so the rest still get notified.
						try
						{
							if(entry.getValue() != null)
								entry.getValue().onStatusChanged();
						}
						catch(Exception e)
						{
							
						}
					}
				}
				finally
				{
					syncing = false;
				}
			}
		}).start();
		
	}
	

	/**
	 * Formats the number, prefixing numbers without a leading "+" with the indial prefix.
	 */
	public String formatNumber(String number)
	{
		String result = number;
		
		result = result.replace(" ", "");
		// Spaces are removed first, then only the user part of a SIP-style address is kept, and
		// anything after a remaining ":" is dropped.
		result = extractUser(result);
		
		if(result.contains(":"))
			result = result.substring(0, result.indexOf(":")); // strip off the connection endpoint portion of the number
		
		// Prefixing happens only when the location manager reports itself enabled; otherwise the
		// cleaned number is returned as is.
		if(!result.isEmpty() && LinphoneManager.getInstance() != null && LinphoneManager.getInstance().getLocationManager() != null && LinphoneManager.getInstance().getLocationManager().isEnabled(WorldPhone.getInstance()))
		{
			PhoneNumberUtil phoneUtil = GanymedeManager.getInstance().phoneUtil;

				if(result.length() > 0)
			{
			   String deviceCountryCode = getCountryCode();

                // On an externally registered device, libphonenumber first rewrites the number as
                // country code plus national number, using the device country. With country AU,
                // "0412345678" gives 61 and 412345678, so "61412345678", which the default "+"
                // prefix turns into "+61412345678".
                if(!result.startsWith("+"))
                {
                    if(GanymedeManager.getInstance().isExternalRegistration())
                    {
                        try
                        {
                            Phonenumber.PhoneNumber phoneNum = phoneUtil.parse(result, deviceCountryCode);

                            //generate a "correct" number

                            if(deviceCountryCode.equals("AU") && result.length() == 8)
                            {
                                String generatedAreaCode = WorldPhone.getInstance().getPreferences().getStringForResource(R.string.pref_area_code_key, null);

                                if (generatedAreaCode != null && generatedAreaCode.length() > 0)
                                {
                                    result = Long.toString(phoneNum.getCountryCode()) + generatedAreaCode + Long.toString(phoneNum.getNationalNumber());
                                }
                                else
                                    result = Long.toString(phoneNum.getCountryCode()) + Long.toString(phoneNum.getNationalNumber());
                            }
                            else
                                result = Long.toString(phoneNum.getCountryCode()) + Long.toString(phoneNum.getNationalNumber());
                        }
                        catch (NumberParseException e)
                        {
                            // On a parse failure the number keeps its cleaned form and still gets
                            // the indial prefix below.
                            WorldPhone.getInstance().getDiagnostics().logError("Not a phone number: " + result, e);
                        }
                    }

                    // A configured prefix that doesn't begin with "+" still ends up with a "+" in
                    // front of it, added below.
                    String indialPrefix = WorldPhone.getInstance().getPreferences().getStringForResource(R.string.pref_indial_prefix_key, "+");
                    result = indialPrefix + result;

                    if(!result.startsWith("+"))
                        result = "+" + result;
                }
            }
		}
		
		return result;
	}
	
	public String getCountryCode()
	{
		String countryCode = "";
		
		try
		{
			// Falls back in turn: the app's stored code, then a location-manager fetch and a
			// second read, then the network ISO from TelephonyManager, and finally "US".
			countryCode = WorldPhone.getInstance().getCountryCode();

			if(countryCode == null || countryCode.length() == 0)
			{
				LinphoneManager.getInstance().getLocationManager().fetchCountryCode();

				countryCode = WorldPhone.getInstance().getCountryCode();

				if(countryCode == null || countryCode.length() == 0)
				{
                    if(WorldPhone.getInstance() != null)
                        countryCode = ((android.telephony.TelephonyManager) WorldPhone.getInstance().getSystemService(Context.TELEPHONY_SERVICE)).getNetworkCountryIso().toUpperCase();

					if(countryCode == null || countryCode.length() == 0)
						countryCode = "US"; //default to US
				}
			}
		}
		catch(RuntimeException e)
		{
				
		}
		// A RuntimeException at any step returns whatever was found so far, which can be the empty
		// string.
		return countryCode;
	}

	/**
	 * Indicates color of the contact status
	 */
	public int getStatusColor(Consts.ConnectionStatus status)
	{
		// Online uses the materialize library's primary colour, Offline the app's offline colour,
		// and every other status is black.
		int color = Color.BLACK;
		
		switch(status)
		{
			case Online:
				color = ContextCompat.getColor(WorldPhone.getInstance(), com.mikepenz.materialize.R.color.primary);
				break;
			case Offline:
				color = ContextCompat.getColor(WorldPhone.getInstance(), R.color.offline);
				break;
			default:
				color = Color.BLACK;
		}
		
		return color;
	}  
	
	
	public String getStatusLabel(Consts.ConnectionStatus status)
	{
		// Only Online gets a label, read from resources; every other status gives an empty string.
		String result = "";

		switch(status)
		{
			case Online:
				result = WorldPhone.getInstance().getPreferences().getResourceString(R.string.free_world_phone_call);
				break;
			case Offline:
				result = "";
				break;
			default:
				break;
		}

		return result;
	}
	
	public Document parseXml(String xml) throws IOException, ParserConfigurationException, SAXException
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace-aware parsing with entity references left unexpanded.
		factory.setNamespaceAware(true);
		factory.setExpandEntityReferences(false);
		DocumentBuilder builder = factory.newDocumentBuilder();
	
		// Leading whitespace before an XML declaration makes the parser reject the input, so the
		// text is trimmed first. The bytes use the platform default charset.
		xml = xml.trim();
		
		return builder.parse(new ByteArrayInputStream(xml.getBytes()));
	}
	
	public void flushPendingNumbers()
	{
		if (pendingNumbers != null && pendingNumbers.size() > 0)
			sendStatusRequest(pendingNumbers);
	}
	
	public void removeListener(Contact contact)
	{
		// Keeps the contact mapped to null, so later syncs still query its numbers. detachListener
		// with false removes the contact entirely.
		detachListener(contact, true);
	}
	
	public void detachListener(Contact contact,  boolean setToNull)
	{
		if(listeners != null && listeners.containsKey(contact))
		{
			if(setToNull)
				listeners.put(contact, null);
			else
				listeners.remove(contact);
		}
	}
	public interface StatusListener
    {
        void onStatusChanged();
    }
	
	/**
	 * Runs only when the cache has entries, so nothing is notified when the cache is empty. The
	 * loop reads a copy while writing into the cache itself.
	 */
	public synchronized void markAllOffline()
	{
		if(statuses != null &&  statuses.size() > 0)
		{
			Map<String, Consts.ConnectionStatus> statusesCopy = new HashMap<String, Consts.ConnectionStatus>();
			
			statusesCopy.putAll(statuses);
			
			for(Map.Entry<String, Consts.ConnectionStatus> entry : statusesCopy.entrySet())
			{
				if(entry.getValue() == Consts.ConnectionStatus.Online)
					statuses.put(entry.getKey(), Consts.ConnectionStatus.Offline);
			}
			
			try
			{
				// Listeners are called on the caller's thread, and their exceptions are swallowed.
				for(Map.Entry<Contact, StatusListener> entry : listeners.entrySet())
				{
					try
					{
						if(entry.getValue() != null)
							entry.getValue().onStatusChanged();
					}
					catch(Exception e)
					{
						
					}
				}
			}
			catch(Exception e)
            {
				
            }
		}
	}
	
	public void start(Context context)
	{
		// The context must be a LinphoneActivity, because both scheduled tasks cast it to one.
		this.context = context;

		// Each executor is recreated only when it is missing or shut down, so calling start twice
		// doesn't schedule duplicate tasks.
		if(quickSyncExecutor == null || quickSyncExecutor.isShutdown() || quickSyncExecutor.isTerminated())
		{
			quickSyncExecutor = Executors.newSingleThreadScheduledExecutor();
			quickSyncExecutor.scheduleAtFixedRate(new Runnable()
			{
				@Override
				public void run() 
				{
					// Both tasks act only while page 0 or 2 is selected, registration is OK and
					// pending numbers exist. An exception thrown in a run stops all further runs
					// of that periodic task.
					if(((LinphoneActivity)StatusManager.this.context).getSelectedPage() == 0 ||
						((LinphoneActivity)StatusManager.this.context).getSelectedPage() == 2)
					{
						if(LinphoneService.getInstance().getRegistrationState()== LinphoneCore.RegistrationState.RegistrationOk)
						{
							if(pendingNumbers != null && pendingNumbers.size() > 0)
								syncStatuses(SyncScope.WorldPhone);
						}
					}
				}
			}, 5, 30, TimeUnit.SECONDS);
		}
		
		if(fullSyncExecutor == null || fullSyncExecutor.isShutdown() || fullSyncExecutor.isTerminated())
		{
			fullSyncExecutor = Executors.newSingleThreadScheduledExecutor();
			fullSyncExecutor.scheduleAtFixedRate(new Runnable()
			{
				@Override
				public void run() 
				{
					if(((LinphoneActivity)StatusManager.this.context).getSelectedPage() == 0 ||
						((LinphoneActivity)StatusManager.this.context).getSelectedPage() == 2)
					{
						if(LinphoneService.getInstance().getRegistrationState()== LinphoneCore.RegistrationState.RegistrationOk)
						{
							if(pendingNumbers != null && pendingNumbers.size() > 0)
								syncStatuses(SyncScope.All);
						}
					}
				}
				
			}, 1, 10, TimeUnit.MINUTES);
		}
	}
	
	public void stop()
	{
		// shutdown lets a running task finish and cancels later periodic runs. A later start then
		// creates fresh executors.
		if(fullSyncExecutor != null && !fullSyncExecutor.isShutdown() && !fullSyncExecutor.isTerminated())
			fullSyncExecutor.shutdown();
		
		if(quickSyncExecutor != null && !quickSyncExecutor.isShutdown() && !quickSyncExecutor.isTerminated())
			quickSyncExecutor.shutdown();
	}
	
}
