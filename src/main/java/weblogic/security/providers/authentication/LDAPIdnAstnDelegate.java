/*
 * Maps an X.509 client certificate to a user name by searching an LDAP directory. The constructor
 * copies the provider MBean settings into fields and an LDAPServerInfo, then builds a pool of
 * bound connections and registers a listener that swaps the pool when the credential changes.
 * assertIdentity takes a pooled connection and searches under the base DN derived from the
 * certificate mapping, using a filter built from the configured filter attributes. It can compare
 * the stored certificate bytes with the presented certificate, and it returns the first value of
 * the username attribute. The pool's factory opens each connection, over SSL through a shared
 * socket factory when enabled, and binds it with the configured principal.
 */
package weblogic.security.providers.authentication;

import com.bea.common.logger.spi.LoggerSpi;
import com.bea.common.security.ProvidersLogger;
import com.bea.common.security.SecurityLogger;
import com.bea.common.security.service.LDAPSSLSocketFactoryLookupService;
import com.bea.common.security.utils.LDAPServerInfo;

import java.lang.reflect.InvocationTargetException;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPAttributeSet;
import netscape.ldap.LDAPCache;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPSearchResults;
import netscape.ldap.LDAPSocketFactory;
import netscape.ldap.LDAPv3;
import netscape.ldap.util.RDN;

import weblogic.descriptor.BeanUpdateEvent;
import weblogic.descriptor.BeanUpdateListener;
import weblogic.descriptor.BeanUpdateRejectedException;
import weblogic.security.spi.IdentityAssertionException;
import weblogic.security.utils.Factory;
import weblogic.security.utils.Pool;

public final class LDAPIdnAstnDelegate {
    private LoggerSpi log;
    private static final int LDAP_VERSION = 3;
    /**
     * Size of the connection pool, used both when it is first built and when it is rebuilt after a
     * credential change.
     */
    private static final int POOL_SIZE = 6;
    /**
     * Characters that, when found inside a quoted filter value, cause convertToFilter to strip the
     * surrounding quotes.
     */
    private static final String specialChars = ",+=\n<>#;";
    private LDAPServerInfo serverInfo;
    private String[] userFilterAttrs;
    private String unameAttr;
    private String certAttr;
    private String certMapping;
    /**
     * Holds connections already bound with serverInfo's principal and credential; set to null by
     * close().
     */
    private Pool connPool;
    /**
     * Static, so the first delegate to initialize creates it and every later delegate reuses it
     * with that delegate's lookup service.
     */
    private static LDAPSocketFactory idnAstnSocketFactory;

    /**
     * serverInfo must be set before initialize, because the pool's LDAPFactory reads host, port,
     * SSL flag and credential from it. The log field is only assigned inside initialize, so the
     * debug check at the end relies on that call having run.
     */
    public LDAPIdnAstnDelegate(LDAPX509IdentityAsserterMBean provMBean) {        
        setCertAttr(provMBean.getCertificateAttribute());
        setCertMapping(provMBean.getCertificateMapping());
        setUnameAttr(provMBean.getUsernameAttribute());
        setUserFilterAttrs(provMBean.getUserFilterAttributes());
        setServerInfo(new LDAPServerInfo(false,
            provMBean.getHost(), provMBean.getPort(), provMBean.isSSLEnabled(),
            provMBean.getPrincipal(), provMBean.getCredential(),
            provMBean.isCacheEnabled(), provMBean.getCacheSize(),
            provMBean.getCacheTTL(), provMBean.getConnectionRetryLimit()));
        
        initialize(provMBean);
        
        provMBean.addBeanUpdateListener(this.createBeanUpdateListener());
        
        if (log.isDebugEnabled()) {
            log.debug("Created LDAPIdnAstnDelegate = " + this);
        }
    }
    
    // register a listener to handle LDAP provider configuration changes
    private BeanUpdateListener createBeanUpdateListener() {
        return new BeanUpdateListener() {
            public void prepareUpdate(BeanUpdateEvent event) throws BeanUpdateRejectedException {                
            }
            
            public void activateUpdate(BeanUpdateEvent event) {
                if (event.getSourceBean() instanceof LDAPX509IdentityAsserterMBean) {
                    BeanUpdateEvent.PropertyUpdate[] propertyUpdates = event.getUpdateList();
                    for (int i = 0; i < propertyUpdates.length; i++) {
                        if (log.isDebugEnabled()) {
                            log.debug("\n\tChanged attributes: " +
                                    propertyUpdates[i].getPropertyName() +
                                    "\n\tisDynamic:" + propertyUpdates[i].isDynamic());
                        }
                        // Both property names are checked because either form of the password may
                        // be reported. The new value is written into the shared serverInfo, so
                        // connections created afterwards bind with it.
                        if(propertyUpdates[i].getPropertyName().equalsIgnoreCase("CredentialEncrypted")
                            || propertyUpdates[i].getPropertyName().equalsIgnoreCase("Credential")){
                            serverInfo.setCredential(
                                    ((LDAPX509IdentityAsserterMBean)event.getSourceBean()).getCredential());
                            // pool need to be re-constructed if password changes
                            if (log.isDebugEnabled()) {
                                log.debug("Credential was changed, conneciton pool will be re-constructed then.");
                            }
                            // Pooled connections are already bound with the old credential, so the
                            // whole pool is replaced rather than reused. A closed delegate has none.
                            if (connPool == null) continue;
                            connPool.close();
                            connPool = new Pool(new LDAPFactory(), POOL_SIZE);
                        }
                    }
                }
            }
            
            public void rollbackUpdate(BeanUpdateEvent event) {           
            }
        };
    }
    
    /**
     * Assigns the logger first because the rest of the class, including the pool factory, logs
     * through it. The socket factory is created only when the static field is still null. Pool
     * creation comes last so that the factory sees the logger and serverInfo.
     */
    private synchronized void initialize(LDAPX509IdentityAsserterMBean provMBean) {
        AuthenticationSecurityHelper securityHelper =
		    AuthenticationSecurityHelper.getInstance(provMBean);
        log = securityHelper.getIAServiceLogger();
        
        if(idnAstnSocketFactory == null){
        	LDAPSSLSocketFactoryLookupService sslSocketFactoryLookupService =
        			securityHelper.getLDAPSSLSocketFactoryLookupService();
            idnAstnSocketFactory = new IdnAstnLDAPSocketFactory(sslSocketFactoryLookupService);
        }
        
        connPool = new Pool(new LDAPFactory(), POOL_SIZE);
        if (log.isDebugEnabled()) {
            log.debug("Created LDAP Connection Pool");
        }
    }

	/**
	 * After this call connPool is null, which the update listener checks so that it does not
	 * rebuild the pool.
	 */
	void close() {
		if(log.isDebugEnabled()){
			log.debug("LDAPIdnAstnDelegate: closing LDAP connection pool.");
		}
		connPool.close();
		connPool = null;
	}

    /**
     * assert identity from the X.509 certificates
     *
     * @param token X.509 certificates in the form X509Certificate[]
     * @return user name if success, null otherwise
     * @throws IdentityAssertionException
     */
    public String assertIdentity(Object token) throws IdentityAssertionException {
        String userName = null;
        LDAPConnection conn = null;
       
        // token needs to be of the type X509Certificate[]
        if (!(token instanceof X509Certificate[])) {
            String cls = (token == null) ? "null" : token.getClass().getName();
            if (log.isDebugEnabled())
                log.debug("LDAP X509 identity asserter: expecting an array of X509Certificate, got :" + cls);
            throw new IdentityAssertionException(ProvidersLogger.getLDAPX509IATokenNotCorrect(cls));           
        }
        
        X509Certificate[] certs = (X509Certificate[]) token;
        X509Certificate cert = certs[0];
        boolean foundCertificate = false;
        CertificateMapperImpl mapper = new CertificateMapperImpl(this.getCertMapping(),cert);        
                
        if (log.isDebugEnabled())
            log.debug("Mapping DN:" + mapper.getUserBaseDN());
        
        // Create search filter
        String filter = createSearchFilter(cert,getUserFilterAttrs());        
        // "*" asks the server for all user attributes, so both the certificate and username
        // attributes come back in one search.
        String[] ldapAttributes = new String[] { "*" };
        
        try {
            conn = getConnection();
           
            if (log.isDebugEnabled())
                log.debug("search(\"" + mapper.getUserBaseDN() + "\", \"" +
                    filter + "\", " + ldapAttributes + ")");
                
            // SCOPE_SUB searches the whole subtree below the mapped base DN, not just its direct
            // children.
            LDAPSearchResults searchResults = conn.search(mapper.getUserBaseDN(),
                LDAPv3.SCOPE_SUB, filter, ldapAttributes, false);
           
            if(searchResults.hasMoreElements()){
                LDAPEntry findEntry = searchResults.next();
                
                if (log.isDebugEnabled())
                    log.debug("User DN = " + findEntry.getDN());
                
                // compare the user certificate
                Enumeration enumVals = null;
                // do certificate check only the certificate attribute is not null.
                LDAPAttributeSet findAttrs = findEntry.getAttributeSet();
                // When no certificate attribute is configured, the certificate comparison is
                // skipped and any entry matching the filter yields a user name.
                if (this.getCertAttr() != null) {
                    LDAPAttribute ldapCertAttr = findAttrs.getAttribute(this.getCertAttr());
                    if (ldapCertAttr == null) {
                        if (log.isDebugEnabled())
                            log.debug("No certificate found in the directory");
                        throw new IdentityAssertionException(SecurityLogger.getNoCertificatesinDLAPDirectory());
                    }
                    
                    // The attribute may hold several certificates; the first one that
                    // CertificateValidatorImpl accepts against the presented certificate is
                    // enough.
                    enumVals = ldapCertAttr.getByteValues();
                    while (enumVals.hasMoreElements()) {
                        byte[] bytes = (byte[]) enumVals.nextElement();
                        if (CertificateValidatorImpl.validate(cert, bytes)) {
                            if (log.isDebugEnabled())
                                log.debug("Found matching certificate");
                            foundCertificate = true;
                            break;
                        }
                    }
                    // do not match any certificate in the directory
                    if (!foundCertificate) {
                        if (log.isDebugEnabled())
                            log.debug("No matching certificate found in the directory");
                        throw new IdentityAssertionException(SecurityLogger.getNoMatchingCertificatesinDLAPDirectory());
                    }
                }
                
                LDAPAttribute ldapUnameAttr = findAttrs.getAttribute(this.getUnameAttr());	
                // The first value of the username attribute becomes the asserted user name; an entry
                // without the attribute gives none.
                enumVals = (ldapUnameAttr == null) ? null : ldapUnameAttr.getStringValues();
                if (enumVals != null && enumVals.hasMoreElements()) {
                    userName = (String) enumVals.nextElement();
                }
                
            }     
            
        } catch(IdentityAssertionException iae){
            // Rethrown as is so that the directory-specific messages above are not rewrapped by
            // the generic handler below.
            throw iae;
        } catch (Exception e) {
            // Any other failure, including a pool or bind failure surfaced as
            // LDAPIdnAstnDelegateException, becomes an IdentityAssertionException that carries
            // only the message.
            throw new IdentityAssertionException(e.getMessage());
        } finally {
            if (log.isDebugEnabled())
                log.debug("Returning LDAP connection to pool");
            // Runs on every path, including failures. conn is still null if getConnection threw,
            // and returnConnection ignores null.
            returnConnection(conn);
        }
        
        return userName;
    }
    
    public void setServerInfo(LDAPServerInfo serverInfo) {
        this.serverInfo = serverInfo;
    }


    public LDAPServerInfo getServerInfo() {
        return serverInfo;
    }

    public void setUserFilterAttrs(String[] userFilterAttrs) {
        this.userFilterAttrs = userFilterAttrs;
    }

    public String[] getUserFilterAttrs() {
        return userFilterAttrs;
    }

    public void setUnameAttr(String unameAttr) {
        this.unameAttr = unameAttr;
    }

    public String getUnameAttr() {
        return unameAttr;
    }

    public void setCertAttr(String certAttr) {
        this.certAttr = certAttr;
    }

    public String getCertAttr() {
        return certAttr;
    }

    public void setCertMapping(String certMapping) {
        this.certMapping = certMapping;
    }

    public String getCertMapping() {
        return certMapping;
    }
        
    /**
     * Creates a search filter based on the names specified in userFilterAttrs.
     * Entries whose value refers to the certificate subject are filled in with
     * the corresponding value from the certificate; other entries are included
     * in the search filter as they are.
     * @param cert the certificate used to construct filter
     * @param filterAttributes an array of strings of the form ldapAttrName=value,
     * where a value starting with the certificate subject prefix names the
     * certificate attribute to use.
     */
    private String createSearchFilter(X509Certificate cert, String[] filterAttributes) {
        CertHelper certHelper = new CertHelper(cert);
        String filter="";
        for(int i=0; i<filterAttributes.length; i++){
            RDN rdn = new RDN(filterAttributes[i]);
            if(rdn.getValue().startsWith(CertificateMapperImpl.CERT_SUBJECT)){
                String rdnValue = certHelper.getValue(
	                    rdn.getValue().substring(CertificateMapperImpl.CERT_SUBJECT.length()));
                filter = filter + "(" + rdn.getType() + "=" + convertToFilter(rdnValue) + ")";
	        }else{
            	filter = filter + "("+filterAttributes[i] + ")";
            }
        }
        filter = "(&"+filter + "(objectclass=person))";
        
        if (log.isDebugEnabled())
            log.debug("User Search Filter = " + filter);
        
        return filter;
    }
    
    // enclosing special chars with ldap filter field will be quoted by properties process and decoded back.
    private String convertToFilter(String filter) {
    	if(filter != null && filter.length()!= 0){
    		// decode for when property fields are quoted in DN.
            if(filter.startsWith("\"") && filter.endsWith("\"") && filter.length()>2){
            	// strip quotes and then see whether we still need to quote
            	String temp = filter.substring(1,filter.length()-1);
            	boolean needRemoveQuotes = false;

            	//Supress the Findbugs warning since there is already 1 length check.
                @SuppressWarnings("StringLengthCouldBeFewer")
                char trailChar = temp.charAt(temp.length()-1);
                // temp is at least one character here, because the outer check requires length
                // above 2, so charAt(length-1) is in range.
                if(trailChar == ' ' || trailChar == '\n'){
                	needRemoveQuotes = true;
                }
                
            	if(!needRemoveQuotes){
            		for(int i=0; i<temp.length(); i++){
                    	char c = temp.charAt(i);
                    	// A leading space or newline counts only at index 0, while special
                    	// characters count anywhere in the value.
                    	if((i==0 && (c == ' '|| c=='\n'))
                    	|| specialChars.indexOf(c)>=0){
                    		needRemoveQuotes = true;
                    		break;
                    	}
                	}
            	}
            	
            	if(!needRemoveQuotes){
            		// consecutive 2 or more spaces don't need to be double quoted.
            		needRemoveQuotes = temp.matches(".*\\s{2,}.*");
            	}
            	
            	if(needRemoveQuotes){
                	filter = filter.substring(1,filter.length()-1);
            	}
            }
            return escapeFilter(filter);  
    	}else{
    		return filter;
    	}
    }
    
    // Only translate characters in inName that need to be escaped.
    //Ignore buf.append() returns.
    @SuppressWarnings("RV_RETURN_VALUE_IGNORED")
	private String escapeFilter(String inName) {
		int len = inName.length();
		StringBuffer buf = new StringBuffer(len);
		char ch;
		for (int i = 0; i < len; i++) {
			ch = inName.charAt(i);
			switch (ch) {
			case '*':
				buf.append("\\2a");
				break;
			case '(':
				buf.append("\\28");
				break;
			case ')':
				buf.append("\\29");
				break;
			case '\\':
				buf.append("\\5c");
				break;
			case 0:
				buf.append("\\00");
				break;
			default:
				buf.append(ch);
				break;
			}
		}
		return buf.toString();
	}
    
    
    /**
     * Get an LDAP connection from the connection pool
     * @return connection
     */
    private LDAPConnection getConnection() {
        try {
            LDAPConnection conn = (LDAPConnection) connPool.getInstance();
            if (log.isDebugEnabled()) {
                log.debug("getConnection return conn:" + conn);
            }
            return conn;
        } catch (InvocationTargetException e) {
            throw new LDAPIdnAstnDelegateException(SecurityLogger.getNoLDAPConnection(),e);
        }
    }
    
    /**
     * Return a connection to the connection pool
     * @param conn
     */
    void returnConnection(LDAPConnection conn) {
        if (conn != null) {
            if (log.isDebugEnabled()) {
                log.debug("returnConnection conn:" + conn);
            }
            connPool.returnInstance(conn);
        }
    }
    
    /* LDAP connection factory */
    private class LDAPFactory implements Factory {
        LDAPFactory() {
        }
        
        /**
         * Order matters: the socket factory is chosen when the connection is constructed, then it
         * connects and binds as LDAP v3 before the optional cache is attached. Any LDAPException
         * from connect or bind is wrapped in an InvocationTargetException for the pool.
         */
        public Object newInstance() throws InvocationTargetException {
            try {
                if(log != null && log.isDebugEnabled()) {
                    log.debug("new LDAP connection to host "+ serverInfo.getHost()+" port "+
                            serverInfo.getPort()+" use local connection is "
                            + serverInfo.getUseLocalConnection());

                }

                LDAPConnection conn = null;
                
                if(serverInfo.isSSLEnabled()){
                	conn = new LDAPConnection(idnAstnSocketFactory);
                }else{
                	conn = new LDAPConnection();
                }
                if(log != null && log.isDebugEnabled()) {
                    log.debug("created new LDAP connection " + conn);
                }
                if (log.isDebugEnabled()) {
                    // With debug on, the SDK's protocol trace is sent to ldap_trace.log, where the
                    // leading '+' is the SDK's prefix for that file name.
                    conn.setProperty("com.netscape.ldap.trace", "+ldap_trace.log");
                }
                
                conn.connect(serverInfo.getHost(), serverInfo.getPort());
                
                conn.bind(LDAP_VERSION, serverInfo.getPrincipal(), serverInfo.getCredential());
                
                // set the LDAP cache if enabled
                if(serverInfo.getCacheEnabled() && serverInfo.getCacheTTL() > 0 && serverInfo.getCacheSize() > 0){
                	conn.setCache(new LDAPCache(serverInfo.getCacheTTL(), serverInfo.getCacheSize()*1024));
                }
                	
                
                if(log != null && log.isDebugEnabled()) {
                    log.debug("connection succeeded");
                }
                
                return conn;
            } catch (LDAPException e) {
                if(log != null && log.isDebugEnabled()) {
                    log.debug("connection failed " + e);
                }
                throw new InvocationTargetException(e);
            }
        }
        
        /**
         * The LDAPException from disconnect is swallowed, so destroying a connection that is
         * already broken never fails the pool.
         */
        public void destroyInstance(Object obj) {
            try {	
                if(log != null && log.isDebugEnabled()) {
                    log.debug("destroy LDAP connection " + obj);
                }
                ((LDAPConnection) obj).disconnect();
            } catch (LDAPException e) {
            }
        }
    }
    
    private static class IdnAstnLDAPSocketFactory implements LDAPSocketFactory {
        private final LDAPSSLSocketFactoryLookupService sslSocketFactoryLookupService;
        
        public IdnAstnLDAPSocketFactory(LDAPSSLSocketFactoryLookupService svc) {
            this.sslSocketFactoryLookupService = svc;
        }
        
        /**
         * The lookup service is asked for the SSL socket factory on every new socket. The
         * handshake is forced here, so TLS failures show up at connect time as an LDAPException
         * with CONNECT_ERROR, with the original exception kept as its cause.
         */
        public Socket makeSocket(String host, int port) throws LDAPException {
            try {
                SSLSocketFactory socketFactory =
                        sslSocketFactoryLookupService.getSSLSocketFactory();
                SSLSocket socket = (SSLSocket) socketFactory.createSocket(host, port);
                socket.startHandshake();
                return socket;
            } catch (Exception e) {
                LDAPException ex = new LDAPException(e.getMessage(), LDAPException.CONNECT_ERROR);
                ex.initCause(e);
                throw ex;
            }
        }
    }
}
