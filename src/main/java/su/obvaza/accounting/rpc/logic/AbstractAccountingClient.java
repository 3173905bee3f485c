/*
 * Runs Thrift calls against the first reachable server in a list of "host:port" or
 * "host:port:timeout" strings. The public doWork checks a shared disposed flag under the object's
 * lock, and when the flag is set, findLocation probes each entry in order and stores the first one
 * that accepts a connection. Each call then opens a new socket, wraps it in a binary protocol,
 * gets a typed client from the subclass, runs the Work callback and closes the socket. Any Thrift
 * failure sets the flag again, so the next call searches anew.
 */
package su.obvaza.accounting.rpc.logic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractAccountingClient<C> implements Serializable {

    private final static Logger log = LoggerFactory.getLogger(AbstractAccountingClient.class);
    
    private List<String> locations;
    /**
     * True means no usable location is selected; it starts true so that the first doWork runs a
     * search.
     */
    private boolean locationDisposed = true;
    private int currentPort;
    private String currentHost;
    private int currentTimeout = DEFAULT_TIMEOUT;
    private static final int DEFAULT_TIMEOUT = 0;
    
    private String idServer = "default";
    private String name;

    public AbstractAccountingClient() {
        this.locations = new ArrayList<String>();
    }
    
    public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIdServer() {
		return idServer;
	}

	public void setIdServer(String idServer) {
		this.idServer = idServer;
	}

	/**
	 * Callback that gets a connected client; whatever it returns is passed back unchanged by
	 * doWork.
	 */
	public interface Work<L> {
        public Object doIt(L client) throws TException;
    }
    
    private Object doWork(Work<C> work, String host, int port, int timeout) throws TException {
        TTransport transport = null;
        try {
            log.trace("Open connection on {}:{} timeout={}", host, port, timeout);
            transport = new TSocket(host, port, timeout);
            TProtocol protocol = new TBinaryProtocol(transport);
            C client = getClient(protocol);
            transport.open();
            return work.doIt(client);
        } catch (TTransportException e) {
            log.error(e.getMessage(), e);
            // Marking the location disposed makes the next public doWork call search the list
            // again before connecting.
            locationDisposed = true;
            throw e;
        } catch (TException e) {
            log.error(e.getMessage(), e);
            locationDisposed = true;
            throw e;
        } finally {
            if (transport != null) {
                transport.close();
                log.trace("Close connection");
            }
        }
    }
    
    /**
     * Subclasses bind C to a concrete service client built on the given protocol.
     */
    protected abstract C getClient(TProtocol protocol);
    
    public Object doWork(Work<C> work) throws LocationNotFound, TException {
        synchronized (this) {
            if (locationDisposed) {
                findLocation();
                // Still disposed after the search means the list is empty or no entry could be
                // opened.
                if (locationDisposed) {
                    throw new LocationNotFound();
                }
            }
        }
        
        // Host, port and timeout are read after the lock is released.
        return doWork(work, currentHost, currentPort, currentTimeout);
    }

    /**
     * Returns true when no location was chosen, so the result reads as "still disposed".
     */
    public boolean findLocation() {
        String host = null;
        int port = 0;
        int timeout = DEFAULT_TIMEOUT;
        
        // each location is "host:port" or "host:port:timeout"
        for (String location : locations) {
            // "db1:9090:5000" gives host db1, port 9090 and timeout 5000, while "db1:9090" gives
            // timeout 0. An entry without a colon, or with a non-numeric part, throws out of this
            // method.
            String[] sp = location.split(":");
            
            host = sp[0];
            port = Integer.parseInt(sp[1]);
            if (sp.length > 2) {
                timeout = Integer.parseInt(sp[2]);
            } else {
                timeout = DEFAULT_TIMEOUT;
            }
            // The first entry that opens wins, and later entries are not probed.
            if (isGoodLocation(host, port, timeout)) {
                locationDisposed = false;
                break;
            }
        }
        
        // Values are copied only on success, so a failed search keeps the previous host and port.
        if (!locationDisposed) { 
            currentHost = host;
            currentPort = port;
            currentTimeout = timeout;
        }
        
        return locationDisposed;
    }
    

    /**
     * Opens a throwaway connection and closes it at once; only a transport error counts as
     * unreachable.
     */
    private static boolean isGoodLocation(String host, int port, int timeout) {
        boolean goodLocation = false;
        
        try {
            TTransport transport = new TSocket(host, port, timeout);
            transport.open();
            transport.close();
            goodLocation = true;
        } catch (TTransportException e) {
            log.error(e.getMessage(), e);
        }
        
        
        log.trace("Check location on {}:{}. Result={} ", host, port, goodLocation);
        return goodLocation;
    }
    
    public List<String> getLocations() {
        return locations;
    }

    public void setLocations(List<String> locations) {
        this.locations = locations;
    }

    public int getCurrentPort() {
        return currentPort;
    }

    public void setCurrentPort(final int currentPort) {
        this.currentPort = currentPort;
    }

}
