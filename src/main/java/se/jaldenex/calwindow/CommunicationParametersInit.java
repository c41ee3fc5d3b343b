/*
 * Parameters for an init request. The session is always suppressed, so only login credentials can
 * be sent, and the list ends with an action node of kind init that carries a modifier attribute
 * only when the modifier has a non-empty value.
 */
package se.jaldenex.calwindow;

import java.util.List;

import se.jaldenex.preferences.TimeEditVersion;
import se.jaldenex.preferences.User;
import se.jaldenex.window.TimeEditModifier;
import se.jaldenex.xml.XMLNode;

public class CommunicationParametersInit extends CommunicationParameters
{
	public CommunicationParametersInit(TimeEditVersion version, List<String> authKeys, TimeEditModifier modifier, User user, boolean addSession)
	{
		super(version, authKeys, user, addSession, false);
		
		XMLNode action = new XMLNode("action");
		action.addAttribute("kind", "init");
		if (modifier != null)
		{
			String  modifierValue = modifier.getAttributeValue();
			if ((modifierValue != null)&&(!modifierValue.equals("")))
				action.addAttribute("modifier", modifierValue);
		}

		list.add(action);
		list.trimToSize();
	}
}
