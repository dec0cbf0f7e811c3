/*
 * Adds and reads the request-level security data that travels with IIOP calls, on both the client
 * and the server side. On the client, send_request attaches up to two service contexts: an encoded
 * access token, and a CSIv2 EstablishContext built from the target reference's CompoundSecMech
 * list. On the server, receive_request_service_contexts reads the same two contexts in that order,
 * merges them with any SSL client certificate into one SecurityContext, and makes the controller
 * impersonate it. Every impersonation is undone by revertToSelf in send_reply, send_exception or
 * send_other, so the same controller and thread must see both halves of each request.
 */
package com.fensalor.security;

import com.fensalor.client.ClientContainer;
import com.fensalor.corba.RequestInfoHook;
import com.fensalor.invocation.Invocation;
import com.fensalor.invocation.InvocationContext;
import com.fensalor.security.auth.login.PasswordCredential;
import com.fensalor.security.util.DerOutputStream;
import com.fensalor.security.util.DerValue;
import com.fensalor.security.util.ObjectIdentifier;

import java.io.IOException;
import java.net.Socket;
import java.security.Principal;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.security.auth.x500.X500Principal;

import org.omg.CORBA.Any;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CSI.AuthorizationElement;
import org.omg.CSI.CompleteEstablishContext;
import org.omg.CSI.ContextError;
import org.omg.CSI.EstablishContext;
import org.omg.CSI.GSS_NT_ExportedNameHelper;
import org.omg.CSI.ITTAbsent;
import org.omg.CSI.ITTAnonymous;
import org.omg.CSI.ITTDistinguishedName;
import org.omg.CSI.ITTPrincipalName;
import org.omg.CSI.ITTX509CertChain;
import org.omg.CSI.IdentityToken;
import org.omg.CSI.MTEstablishContext;
import org.omg.CSI.SASContextBody;
import org.omg.CSI.SASContextBodyHelper;
import org.omg.CSI.X501DistinguishedNameHelper;
import org.omg.CSI.X509CertificateChainHelper;
import org.omg.CSIIOP.AS_ContextSec;
import org.omg.CSIIOP.CompoundSecMech;
import org.omg.CSIIOP.CompoundSecMechList;
import org.omg.CSIIOP.CompoundSecMechListHelper;
import org.omg.CSIIOP.EstablishTrustInClient;
import org.omg.CSIIOP.IdentityAssertion;
import org.omg.CSIIOP.SAS_ContextSec;
import org.omg.GSSUP.InitialContextToken;
import org.omg.GSSUP.InitialContextTokenHelper;
import org.omg.IOP.Codec;
import org.omg.IOP.ServiceContext;
import org.omg.IOP.TAG_CSI_SEC_MECH_LIST;
import org.omg.IOP.TaggedComponent;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

/*
 * 该类是由ORB在处理IIOP请求时会调用的拦截器.
 */
public class RequestInterceptor
    extends LocalObject
    implements ClientRequestInterceptor, ServerRequestInterceptor
{
    /**
     * Context id under which the encoded access token travels; sendSecurityContext writes it and
     * receiveSecurityContext reads it, so both sides must agree on the value.
     */
    static final int SECURITY_ATTRIBUTE_SERVICE_CONTEXT = 15;
    static final int SECURITY_SERVICE_CONTEXT           = 99;

    /**
     * Major status codes placed in the ContextError that addContextError attaches to a rejected
     * request's reply.
     */
    static final int INVALID_EVIDENCE  = 1;
    static final int INVALID_MECHANISM = 2;
    static final int CONFLICT_EVIDENCE = 3;
    static final int NO_CONTEXT        = 4;

    /**
     * Shared by both sides: the controller supplies the ORB, credentials, logon and impersonation,
     * the codec turns IDL values into bytes and back, and rihook gives access to the request's
     * socket.
     */
    private SecurityController controller;
    private Codec codec;
    private RequestInfoHook rihook;

    public RequestInterceptor(SecurityController controller, Codec codec) {
        this.controller = controller;
        this.codec      = codec;
        this.rihook     = RequestInfoHook.getInstance();
    }

    public String name() {
        return getClass().getName();
    }

    public void destroy() {
    }

    /**
     * 客户端发送请求.
     */
    public void send_request(ClientRequestInfo ri) {
        // Runs in two independent steps that each add their own service context; either step may
        // add nothing.
        sendSecurityContext(ri);
        sendSASContext(ri);
    }

    /**
     * The client side keeps no per-request state, so there is nothing to do when a poll is sent or
     * when a reply, exception or other outcome arrives.
     */
    public void send_poll(ClientRequestInfo ri) {
    }

    public void receive_reply(ClientRequestInfo ri) {
    }

    public void receive_exception(ClientRequestInfo ri) {
    }

    public void receive_other(ClientRequestInfo ri) {
    }

    // 发送 Security Context
    private void sendSecurityContext(ClientRequestInfo ri) {
        // The cast gives access to _is_local, which tells whether the target lives in this ORB.
        ObjectImpl target = (ObjectImpl) ri.effective_target();
        AccessToken token = (AccessToken) controller.getAccessToken();

        // A null token sends no context at all, and the server's receiveSecurityContext then
        // returns null for this channel.
        if (token != null) { // using non-anonymous user authorization.
            ServiceContext sctx = new ServiceContext();
            sctx.context_id = SECURITY_SERVICE_CONTEXT;

            if (target._is_local()) {
                // 如果调用是发生在ORB内部的，则不隐含发送许可.
                sctx.context_data = new byte[0];
            } else {
                sctx.context_data = token.getEncoded();
            }

            // With replace set to true, any context already added under this id for the request is
            // overwritten.
            ri.add_request_service_context(sctx, true);
        }
    }

    // 发送 认证标识 或者 认证数据
    private void sendSASContext(ClientRequestInfo ri) {
        ObjectImpl target = (ObjectImpl) ri.effective_target();

        // Calls inside this ORB carry neither authentication data nor an asserted identity.
        if (target._is_local()) {
            return; // ORB内部的调用.
        }

        // A null result means the target's reference had no mechanism list or it could not be
        // decoded.
        CompoundSecMech[] mechanisms = getSecurityMechanisms(ri);
        if (mechanisms == null || mechanisms.length == 0) {
            // 如果目标对象没有包含CompoundSecMech头标签
            // 则跳过SAS协议的相关处理过程.
            return;
        }

        // TCP-SSL传输是否已经做了客户端的认证过程 ?
        boolean clientAuthOccurred = isClientAuthOccurred(ri);
        // Whether this is an application client decides which token is tried first.
        boolean isAppClient = isAppClient();
        IdentityToken idToken = null;
        byte[] authToken = null;

        // Application client: with SSL client authentication done, nothing is sent; otherwise a
        // GSSUP token is sent if any mechanism supports it. Server: a token for a mechanism that
        // requires it, else an asserted identity, else, only with SSL client authentication, a
        // token for a mechanism that merely supports it.
        if (isAppClient) {
            // 对于应用客户端, 如果TCP-SSL传输已经发生了客户端的
            // 认证动作, 客户端将不再需要发送用户名和密码.
            if (clientAuthOccurred) {
                return;
            }
            authToken = createClientAuthenticationToken(mechanisms, false);
        } else { // Server client
            // 对于服务器客户端, 首先发送目标要求的用户名和密码,
            // 如果没有则发送身份标识.
            authToken = createClientAuthenticationToken(mechanisms, true);
            if (authToken == null) {
                idToken = createIdentityToken(mechanisms);
            }
            // 如果TCP-SSL传输已经发生了客户端的认证动作，则
            // 仍然考虑发送用户名和密码等信息.
            if (authToken == null && idToken == null && clientAuthOccurred) {
                authToken = createClientAuthenticationToken(mechanisms, false);
            }
        }

        // Nothing to authenticate or assert, so the request goes out without a SAS context.
        if (authToken == null && idToken == null) {
            return;
        }

        // EstablishContext needs both fields filled: an empty token means no client
        // authentication, and an absent identity token means no identity is asserted.
        if (authToken == null) {
            authToken = new byte[0];
        }

        if (idToken == null) {
            idToken = new IdentityToken();
            idToken.absent(true);
        }

        // No authorization elements are sent, and client context id 0 is used, which the server
        // mirrors in its CompleteEstablishContext reply.
        AuthorizationElement[] authorizationToken = new AuthorizationElement[0];
        EstablishContext ec = new EstablishContext(
            0, authorizationToken, idToken, authToken);

        SASContextBody sasBody = new SASContextBody();
        sasBody.establish_msg(ec);

        byte[] sasCtxData;
        try {
            Any a = controller.orb().create_any();
            SASContextBodyHelper.insert(a, sasBody);
            // The codec turns the Any into the byte form carried in the service context;
            // receiveSASContext decodes it with the same helper type.
            sasCtxData = codec.encode_value(a);
        } catch (Exception ex) {
            // Any encoding failure aborts the request with a system exception instead of sending
            // it without security data.
            throw new INTERNAL();
        }

        ServiceContext sctx = new ServiceContext();
        sctx.context_id   = SECURITY_ATTRIBUTE_SERVICE_CONTEXT;
        sctx.context_data = sasCtxData;

        // Unlike the access token context, replace is false, so an existing SAS context for this
        // request is not overwritten.
        ri.add_request_service_context(sctx, false);
    }

    private CompoundSecMech[] getSecurityMechanisms(ClientRequestInfo ri) {
        // When the reference has no such component, get_effective_component throws, which ends up
        // here as null.
        try {
            TaggedComponent comp = ri.get_effective_component(TAG_CSI_SEC_MECH_LIST.value);
            org.omg.CORBA.Any a  = codec.decode_value(
                comp.component_data, CompoundSecMechListHelper.type());
            CompoundSecMechList mechList = CompoundSecMechListHelper.extract(a);
            return mechList.mechanism_list;
        } catch (Exception ex) {
            return null;
        }
    }

    // Returns true if the SSL session has sent a local certificate chain.
    private boolean isClientAuthOccurred(ClientRequestInfo ri) {
        // Only SSL sockets count; a plain socket or a null from the hook yields false.
        Socket sock = rihook.getSocket(ri);
        if (sock instanceof SSLSocket) {
            SSLSession session = ((SSLSocket) sock).getSession();
            // getLocalCertificates returns null when this side sent no certificates in the
            // handshake.
            if (session.getLocalCertificates() != null) {
                return true;
            }
        }

        return false;
    }

    private boolean isAppClient() {
        Invocation inv = InvocationContext.currentInvocation();
        // A thread outside any invocation (inv is null) is treated as an application client too.
        return inv == null || (inv instanceof ClientContainer);
    }

    // 创建客户端认证令牌
    private byte[] createClientAuthenticationToken(
        CompoundSecMech[] mechanisms, boolean required)
    {
        // The first mechanism that has the option bit set and names GSSUP produces the token. For
        // example, with required true, if mechanism 0 does not require EstablishTrustInClient and
        // mechanism 1 requires it with GSSUP, the token comes from mechanism 1.
        for (int i = 0; i < mechanisms.length; i++) {
            AS_ContextSec asContext = mechanisms[i].as_context_mech;
            // required selects the target_requires bits, which the server path uses first;
            // otherwise target_supports is checked.
            int options = required ? 
                asContext.target_requires : asContext.target_supports;

            if ((options & EstablishTrustInClient.value) != 0) {
                // 只支持GSSUP验证机制.
                ObjectIdentifier oid = GSSUtil.getOID(
                    asContext.client_authentication_mech);

                if (oid.equals(GSSUtil.GSSUP_MECH_OID)) {
                    byte[] target_name = asContext.target_name;
                    // The subject's password credential comes first and the controller's
                    // credential is the fallback; if neither is a PasswordCredential, the whole
                    // method returns null without trying further mechanisms.
                    Object cred = Security.getSubjectCredential(PasswordCredential.class);
                    if (cred == null) {
                        cred = controller.getCredential();
                        if (!(cred instanceof PasswordCredential)) {
                            return null;
                        }
                    }

                    try {
                        PasswordCredential pc = (PasswordCredential) cred;
                        // User name and password are sent as UTF-8 bytes; getPasswordCredential
                        // decodes them the same way.
                        byte[] username = pc.getUserName().getBytes("UTF8");
                        byte[] password = (new String(pc.getPassword())).getBytes("UTF8");
                        // The target name from the chosen mechanism is sent back along with the
                        // user name and password.
                        InitialContextToken initCtxToken = new InitialContextToken(
                                username, password, target_name);
        
                        Any a = controller.orb().create_any();
                        InitialContextTokenHelper.insert(a, initCtxToken);
        
                        byte[] mechToken = codec.encode_value(a);
                        // Wraps the encoded token in GSS framing tagged with the GSSUP OID; the
                        // server strips it with getMechToken.
                        return GSSUtil.getGSSToken(GSSUtil.GSSUP_MECH_OID, mechToken);
                    } catch (Exception ex) {
                        // Any failure gives null, which the caller treats as having no
                        // authentication token.
                        return null;
                    }
                }
            }
        }
        return null;
    }

    // 创建客户端身份标识
    private IdentityToken createIdentityToken(CompoundSecMech[] mechanisms) {
        // The security context is only a fallback source for certificate chains and principals.
        SecurityContext sc = controller.getSecurityContext();

        for (int i = 0; i < mechanisms.length; i++) {
            SAS_ContextSec sasContext = mechanisms[i].sas_context_mech;
            // A mechanism qualifies if it either requires or supports identity assertion.
            int options = sasContext.target_requires | 
                          sasContext.target_supports;

            if ((options & IdentityAssertion.value) != 0) {
                // An anonymous current user can only be asserted as anonymous, and only where the
                // mechanism accepts that type.
                if (Security.ANONYMOUS.equals(Security.getCurrentUser())) {
                    if ((sasContext.supported_identity_types & ITTAnonymous.value) != 0) {
                        IdentityToken idToken = new IdentityToken();
                        idToken.anonymous(true);
                        return idToken;
                    }
                } else {
                    // Tried in order: principal name, X.509 chain, distinguished name; the first
                    // kind the mechanism accepts and that can be built is returned.
                    if ((sasContext.supported_identity_types & ITTPrincipalName.value) != 0) {
                        Principal user = Security.getCurrentUser();
                        // Only PrincipalImpl users are asserted by name; for any other principal
                        // the chain or DN branches are tried.
                        if (user instanceof PrincipalImpl) {
                            return createPrincipalNameIdToken(user.getName());
                        }
                    }

                    if ((sasContext.supported_identity_types & ITTX509CertChain.value) != 0) {
                        Object cred = Security.getSubjectCredential(CertPath.class);
                        if (cred == null && sc != null) {
                            cred = sc.getCredential();
                        }

                        if (cred instanceof CertPath) {
                            return createX509CertChainIdToken((CertPath) cred);
                        }
                    }

                    if ((sasContext.supported_identity_types & ITTDistinguishedName.value) != 0) {
                        Principal princ = Security.getSubjectPrincipal(X500Principal.class);
                        if (princ == null && sc != null) {
                            princ = sc.getUserPrincipal();
                        }

                        if (princ instanceof X500Principal) {
                            return createDistinguishedNameIdToken((X500Principal) princ);
                        }
                    }
                }
            }
        }
        // Null when no mechanism allows identity assertion or when none of its accepted types
        // could be filled.
        return null;
    }

    private IdentityToken createPrincipalNameIdToken(String username) {
        // Example: "a@b\c" becomes "a\@b\\c", so the server's getIdentity can undo the escaping
        // exactly.
        if (username.indexOf('\\') != -1 || username.indexOf('@') != -1) {
            // 在反斜杠和'@'字符前加上反斜杠进行转义.
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < username.length(); i++) {
                char c = username.charAt(i);
                if (c == '\\' || c == '@') {
                    buf.append('\\');
                }
                buf.append(c);
            }
            username = buf.toString();
        }

        try {
            // exportName wraps the UTF-8 name together with the GSSUP OID; getIdentity reverses
            // this with importName.
            byte[] expname = GSSUtil.exportName(GSSUtil.GSSUP_MECH_OID, username.getBytes("UTF8"));

            Any a = controller.orb().create_any();
            GSS_NT_ExportedNameHelper.insert(a, expname);

            byte[] token = codec.encode_value(a);
            IdentityToken idTok = new IdentityToken(); 
            idTok.principal_name(token);

            return idTok;
        } catch (Exception ex) {
            // An encoding failure yields null, so createIdentityToken returns that null and no
            // identity is asserted.
            return null;
        }
    }

    private IdentityToken createX509CertChainIdToken(CertPath certPath) {
        // 将证书链按DER序列编码后作为身份标识发送给对端.
        DerOutputStream out = new DerOutputStream();
        try {
            // toArray into an X509Certificate array throws ArrayStoreException if any certificate
            // in the path is of another type; the catch then returns null.
            List certList = certPath.getCertificates();
            X509Certificate[] certs = new X509Certificate[certList.size()];
            certList.toArray(certs);

            DerValue[] derval = new DerValue[certs.length];
            for (int i = 0; i < certs.length; i++) {
                // Each certificate's DER bytes become one element, keeping the order of the
                // certificate path.
                derval[i] = new DerValue(certs[i].getEncoded());
            }

            out.putSequence(derval);

            Any a = controller.orb().create_any();
            X509CertificateChainHelper.insert(a, out.toByteArray());

            byte[] token = codec.encode_value(a);
            IdentityToken idTok = new IdentityToken();
            idTok.certificate_chain(token);

            return idTok;
        } catch (Exception ex) {
            return null;
        } finally {
            // The stream is closed on every path, including failures.
            try { out.close(); } catch (IOException ignore) {}
        }
    }

    private IdentityToken createDistinguishedNameIdToken(X500Principal dn) {
        try {
            Any a = controller.orb().create_any();
            // The principal's DER encoding is carried as-is inside the X501 name type.
            X501DistinguishedNameHelper.insert(a, dn.getEncoded());

            byte[] token = codec.encode_value(a);
            IdentityToken idTok = new IdentityToken();
            idTok.dn(token);

            return idTok;
        } catch (Exception ex) {
            return null;
        }
    }

    /** ************************************************************************
     * 服务器端接收请求                                                        *
     ************************************************************************* */
    public void receive_request_service_contexts(ServerRequestInfo ri)
        throws ForwardRequest
    {
        // The access token context is read first; the SAS step then fills in anything missing and
        // may add a credential.
        SecurityContext sc = receiveSecurityContext(ri);
	sc = receiveSASContext(ri, sc);

        if (sc != null) {
            // The controller takes on this identity for the rest of the request; the send_* hooks
            // undo it.
            controller.impersonate(sc.getAccessToken(), sc.getCredential());
        } else {
            controller.impersonate(null, null);
        }
    }

    public void receive_request(ServerRequestInfo ri) {
    }
        
    public void send_reply(ServerRequestInfo ri) {
        // Reverting on each reply outcome keeps the impersonated identity from leaking into later
        // work on the same thread.
        controller.revertToSelf();
    }

    public void send_exception(org.omg.PortableInterceptor.ServerRequestInfo ri) {
        controller.revertToSelf();
    }

    public void send_other(org.omg.PortableInterceptor.ServerRequestInfo ri) {
        controller.revertToSelf();
    }

    private SecurityContext receiveSecurityContext(ServerRequestInfo ri) {
        ServiceContext sctx;
        try {
            // A missing context raises BAD_PARAM, which is turned into null, meaning this channel
            // supplied nothing.
            sctx = ri.get_request_service_context(SECURITY_SERVICE_CONTEXT);
        } catch (org.omg.CORBA.BAD_PARAM ex) {
            return null;
        }

        // Empty data marks a call from inside the ORB, so the server keeps its own current context
        // unchanged.
        if (sctx.context_data.length == 0) {
            return controller.getSecurityContext(); // 目标是ORB的调用不做安全转换
        }

        try {
            // A token that does not decode fails the request with a system exception.
            AccessToken token = AccessToken.decode(sctx.context_data);
            return new SecurityContext(token, null);
        } catch (Exception ex) {
            throw new INTERNAL();
        }
    }

    private SecurityContext receiveSASContext(
            ServerRequestInfo ri, SecurityContext sc
    ) {
        ServiceContext sctx = null;

        AccessToken token = null;
        Object cred       = null;

        // Starting values come from the access token context; later steps only fill in the token
        // when it is still null, but replace the credential.
        if (sc != null) {
            token = (AccessToken) sc.getAccessToken();
            cred  = sc.getCredential();
        }

        try {
            // Without a SAS context sctx stays null and the SSL transport branch below is used
            // instead.
            sctx = ri.get_request_service_context(SECURITY_ATTRIBUTE_SERVICE_CONTEXT);
        } catch (org.omg.CORBA.BAD_PARAM ex) {
        }

        if (sctx != null) {
            SASContextBody sasBody = null;
            try {
                Any a = codec.decode_value(
                    sctx.context_data, SASContextBodyHelper.type());
                sasBody = SASContextBodyHelper.extract(a);
            } catch (Exception ex) {
                throw new SecurityException("Received an invalid SAS message.");
            }

            // Only an EstablishContext message is accepted here; any other message kind is
            // rejected.
            if (sasBody.discriminator() != MTEstablishContext.value) {
                throw new SecurityException("Received an invalid SAS message.");
            }

            EstablishContext ec = sasBody.establish_msg();
            if (ec.client_authentication_token.length != 0) {
                // A non-empty authentication token is decoded as GSSUP and used to log the user
                // on.
                PasswordCredential pc = getPasswordCredential(ec.client_authentication_token);
                if (pc == null) {
                    addContextError(ri, INVALID_MECHANISM);
                    throw new org.omg.CORBA.NO_PERMISSION();
                }

                SecurityContext sasSC = null;
                try {
                    sasSC = controller.logonUser(pc.getUserName(), pc.getPassword());
                } catch (AuthenticationException ex) {
                    // The ContextError is added to the reply before the exception is thrown, so
                    // the client receives it along with NO_PERMISSION.
                    addContextError(ri, INVALID_EVIDENCE);
                    throw new org.omg.CORBA.NO_PERMISSION();
                } catch (java.rmi.RemoteException ex) {
                    throw new INTERNAL();
                }

                // A token that arrived in the access token context takes precedence over the one
                // from logon.
                if (token == null) {
                    token = (AccessToken) sasSC.getAccessToken();
                }
                cred = sasSC.getCredential();
            }

            // An asserted identity is used only if no token is known yet and the asserter
            // authenticated itself, by GSSUP in this same message or by an SSL client certificate.
            // For example, a request carrying only an identity token over plain TCP leaves token
            // and cred unchanged.
            if (ec.identity_token != null && ec.identity_token.discriminator() != ITTAbsent.value) {
                IdentityToken idTok = ec.identity_token;
                // 只有已认证的断言方（GSSUP认证或SSL客户端证书）才能断言身份.
                if (token == null && (ec.client_authentication_token.length != 0
                                      || getTransportSecurityContext(ri) != null)) {
                    SecurityContext idSC = getIdentity(idTok);
                    if (idSC != null) {
                        token = (AccessToken) idSC.getAccessToken();
                        cred  = idSC.getCredential();
                    }
                }
            }

            // The reply confirms the context with id 0, not stateful, and an empty final token.
            CompleteEstablishContext cec = 
                new CompleteEstablishContext(0, false, new byte[0]);

            sasBody = new SASContextBody();
            sasBody.complete_msg(cec);

            sctx = createServiceContext(sasBody);
            ri.add_reply_service_context(sctx, false);
        } else {
            // With no SAS context at all, the SSL peer certificates are the remaining source of
            // identity.
            SecurityContext transSC = getTransportSecurityContext(ri);
            if (transSC != null) {
                if (token == null) {
                    token = (AccessToken) transSC.getAccessToken();
                }
                cred = transSC.getCredential();
            }
        }

        // Always returns a context, even when both token and credential are null.
        return new SecurityContext(token, cred);
    }

    private PasswordCredential getPasswordCredential(byte[] authToken) {
        // Strips the GSS framing added by the client before decoding the InitialContextToken.
        byte[] mechToken = GSSUtil.getMechToken(GSSUtil.GSSUP_MECH_OID, authToken);
        InitialContextToken initCtxToken;
        try {
            Any a = codec.decode_value(mechToken, InitialContextTokenHelper.type());
            initCtxToken = InitialContextTokenHelper.extract(a);
        } catch (Exception ex) {
            // A malformed token fails with SecurityException, not with a CORBA error code.
            throw new SecurityException("Invalid GSSUP token");
        }

        String username;
        String password;

        try {
            username = new String(initCtxToken.username, "UTF8");
            password = new String(initCtxToken.password, "UTF8");
        } catch (Exception ex) {
            throw new INTERNAL();
        }

        // Example: "alice@corp" becomes "alice"; a name without '@' is left unchanged.
        int index = username.indexOf('@');
        if (index != -1) {
            // Strip the security domain from the user name.
            username = username.substring(0, index);
        }

        return new PasswordCredential(username, password.toCharArray());
    }

    private SecurityContext getIdentity(IdentityToken idTok) {
        // Only principal-name assertions are honoured; other identity types return null and are
        // ignored.
        if (idTok.discriminator() != ITTPrincipalName.value) {
            return null;
        }

        try {
            byte[] token = idTok.principal_name();
            Any a = codec.decode_value(token, GSS_NT_ExportedNameHelper.type());
            byte[] extname = GSS_NT_ExportedNameHelper.extract(a);
            byte[] utfname = GSSUtil.importName(GSSUtil.GSSUP_MECH_OID, extname);

            String username = new String(utfname, "UTF8");
            // Undoes createPrincipalNameIdToken's escaping: "a\@b\\c" becomes "a@b\c". A lone
            // trailing backslash is kept as it is.
            if (username.indexOf('\\') != -1) {
                StringBuffer buf = new StringBuffer();
                for (int i = 0; i < username.length(); i++) {
                    char c = username.charAt(i);
                    if (c == '\\' && i < username.length() - 1) {
                        i++;
                        c = username.charAt(i);
                    }
                    buf.append(c);
                }
                username = buf.toString();
            }

            // The controller maps the plain user name to an access token; no credential goes with
            // an asserted identity.
            Object accessToken = controller.getImpersonateToken(username);
            return new SecurityContext(accessToken, null);
        } catch (Exception ex) {
            // Any decoding or lookup failure gives null, so the caller leaves the identity unset.
            return null;
        }
    }

    private SecurityContext getTransportSecurityContext(ServerRequestInfo ri) {
        try {
            Socket sock = rihook.getSocket(ri);
            if (!(sock instanceof SSLSocket)) {
                return null;
            }
    
            SSLSession session = ((SSLSocket) sock).getSession();
            // getPeerCertificates throws when the peer was not verified; the catch below turns
            // that into null.
            Certificate[] certs = session.getPeerCertificates();
            if (certs == null) {
                return null;
            }

            // Logs on with the certificate chain in place of a user name and password; a failed
            // logon also gives null.
            return controller.logonUser(null, certs);
        } catch (Exception ex) {
            return null;
        }
    }

    private void addContextError(ServerRequestInfo ri, int status) {
        // Holds client context id 0, the given major status, minor status 1 and an empty error
        // token.
        ContextError ce = new ContextError(0, status, 1, new byte[0]);
    
        SASContextBody body = new SASContextBody();
        body.error_msg(ce);
    
        ServiceContext sctx = createServiceContext(body);
        ri.add_reply_service_context(sctx, false);
    }

    /**
     * Shared by the CompleteEstablishContext reply and the error reply so both use the SAS context
     * id and the same encoding.
     */
    private ServiceContext createServiceContext(SASContextBody body) {
        ServiceContext sctx = new ServiceContext();
        sctx.context_id = SECURITY_ATTRIBUTE_SERVICE_CONTEXT;

        try {
            Any a = controller.orb().create_any();
            SASContextBodyHelper.insert(a, body);
            sctx.context_data = codec.encode_value(a);
            return sctx;
        } catch (Exception ex) {
            // An encoding failure is turned into INTERNAL, which also ends the request being
            // processed.
            throw new INTERNAL();
        }
    }
}
