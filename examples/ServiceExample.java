/*
 * Makes one run of calls against a single service and prints each result. It echoes a string and
 * then a Vector, and calls count twice so that the second answer may come from the cache. It then
 * calls an unknown operation to show how a fault arrives. A ServiceException at any step skips the
 * remaining calls and prints its error code, and the MIDlet ends either way.
 */
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import oracle.wireless.me.core.Call;
import oracle.wireless.me.core.Response;
import oracle.wireless.me.core.Service;
import oracle.wireless.me.core.ServiceException;
import oracle.wireless.me.core.ServiceFactory;
import oracle.wireless.me.core.ServiceManager;

/**
 * A MIDlet that calls the operations of a service on http://localhost:8765/ (the service server
 * stand-in, started with `java stubs/ServiceServer.java`) and prints what comes back.
 */
public class ServiceExample extends MIDlet {

	/**
	 * invoke takes its parameters as a Vector, so a single argument is wrapped in a new one.
	 */
	private static Vector params(Object value) {
		Vector params = new Vector();
		params.addElement(value);
		return params;
	}

	protected void startApp() {
		try {
			Service service = ServiceFactory.getInstance().createService("http://localhost:8765/", "example", "demo");
			Call echo = service.createCall("echo", 0);
			System.out.println("echo: " + echo.invoke(params("hello, phone"), true).getString());
			Vector words = new Vector();
			words.addElement("one");
			words.addElement("two");
			System.out.println("echo of a Vector: " + echo.invoke(params(words), true).getVector());

			// A non-zero second argument to createCall lets the answer be cached. Passing false to
			// invoke then allows the second count to be served from that cache, so both lines are
			// expected to print the same number.
			Call count = service.createCall("count", 1);
			System.out.println("count: " + count.invoke(new Vector(), false).getInt());
			System.out.println("count again, from the cache: " + count.invoke(new Vector(), false).getInt());

			// An unknown operation does not throw. It comes back as a Response whose return code
			// and message carry the server's fault.
			Response fault = service.createCall("unknown", 0).invoke(new Vector(), true);
			System.out.println("fault " + fault.getReturnCode() + ": " + fault.getErrorMsg());

			ServiceManager.getInstance().close();
		} catch (ServiceException e) {
			System.out.println("failed with code " + e.getErrorCode() + ": " + e.getMessage());
		}
		// This is reached after success and after a caught ServiceException alike, so each start
		// ends the MIDlet.
		notifyDestroyed();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
