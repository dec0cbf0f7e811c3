/*
 * Deploys and removes connector modules and decides at startup whether this service runs at all.
 * loadConnectorModule initializes the module and switches the thread's context class loader to the
 * module's loader. It then builds and starts the resource adapter, registers one JCAResource MBean
 * per outbound definition and one message provider per inbound definition, and restores the
 * original loader. unloadConnectorModule undoes this using the state kept on the module and its
 * outbound models: it unregisters the MBeans, removes the providers stored under the same module
 * id, and stops the adapter. initService reads and decodes a signed record from a file, checks
 * host address and validity period, and throws ServiceIgnoredException unless the result is a
 * grant for an accepted product and edition pair.
 */
package com.fensalor.connector;

import com.fensalor.connector.inflow.MessageProvider;
import com.fensalor.connector.inflow.MessageProviderRegistry;
import com.fensalor.deploy.runtime.ConfigProperties;
import com.fensalor.deploy.runtime.ConnectorModule;
import com.fensalor.deploy.runtime.InboundResourceAdapterModel;
import com.fensalor.deploy.runtime.ModuleType;
import com.fensalor.deploy.runtime.OutboundResourceAdapterModel;
import com.fensalor.server.Config;
import com.fensalor.service.Service;
import com.fensalor.service.ServiceIgnoredException;
import com.fensalor.util.FileUtil;
import com.fensalor.util.Utils;
import com.fensalor.util.broker.BrokerMgrFac;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.RuntimeErrorException;
import javax.management.RuntimeMBeanException;
import javax.resource.ResourceException;
import javax.resource.spi.ActivationSpec;
import javax.resource.spi.ResourceAdapter;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This is the service used to coordinate all aspects of the management
 * of the resource adapters, which includes controlling their
 * deployment and undeployment as well as providing the mechanism by
 * which a deployed resource adapter can be connected to as a message
 * provider or accessed as a managed JCA resource from other parts of
 * the application server framework (application components,
 * endpoints etc).
 */
public class JCAService
    extends Service
    implements JCAServiceMBean
{
    /**
     * Used both as the service name passed to the superclass and as the input for OBJECT_NAME, so
     * both always agree.
     */
    public static final String SERVICE_NAME = "JCA";
    /**
     * Built once when the class loads; getObjectName returns it, so the registered name stays the
     * same whatever name the caller proposes.
     */
    public static final ObjectName OBJECT_NAME = createServiceName(SERVICE_NAME);

    public JCAService()
    {
        super(SERVICE_NAME);
    }

    /**
     * Ignores both the server and the proposed name and always answers OBJECT_NAME, so a lookup by
     * that constant finds this instance.
     */
    protected ObjectName getObjectName(MBeanServer server, ObjectName name)
    {
        return OBJECT_NAME;
    }

    public static JCAService getInstance()
    {
        // Fetches whatever Config has registered under OBJECT_NAME and casts it; a different type
        // under that name would fail with ClassCastException.
        return (JCAService)Config.getService(OBJECT_NAME);
    }

    public ObjectName [] getResourceAdapters()
    {
        // Queries the "j2ee" domain for MBeans whose j2eeType key is ResourceAdapter.
        return findObjectNames("j2ee", "j2eeType=ResourceAdapter");
    }

    public ObjectName [] getJCAResources()
    {
        // Same query as getResourceAdapters but for j2eeType JCAResource, which matches the MBeans
        // that loadConnectorModule registers.
        return findObjectNames("j2ee", "j2eeType=JCAResource");
    }
    
    /**
     * Call this to load and run the resource adapter module.
     */
    public void loadConnectorModule(ConnectorModule module)
        throws Exception
    {
        // First call initialize to make sure all the deployment
        // descritor info is parsed and cached.

        module.initialize();
        
        // Saved so the finally block can restore the caller's loader even when creating or
        // starting the adapter throws.
        ClassLoader oriCl = Thread.currentThread().getContextClassLoader();
        
        // Everything in this block runs with the module's loader as context loader, so classes the
        // adapter loads reflectively resolve inside the module.
        try {
            // Set the class loader to be the class loader of the
            // module.
            Thread.currentThread().setContextClassLoader(module.getClassLoader());
            
            // Create and initialize the resource adapter.

            ResourceAdapter ra = createResourceAdapterInstance(module);

            // ra is null when the module names no adapter class; the outbound and inbound steps
            // below still run and receive null.
            if (ra != null) {
                // Started before it is stored on the module. If start throws, the module holds no
                // instance, so unload will not call stop, and the exception leaves this method
                // before any resource or provider is created.
                ra.start(new BootstrapContextImpl());
                // Stored so unloadConnectorModule can find the same instance later and stop it.
                module.setResourceAdapterInstance(ra);
            }
            
            // Creates and exports the JCAResource for each of the
            // managed resource available to the client.

            for (OutboundResourceAdapterModel outbound : module.getOutboundResourceAdapterModels()) {
                // Each outbound definition is handled on its own: a failure is logged and the loop
                // moves on, so one bad definition does not block the rest.
                try {
                    // Each resource gets this service, its own outbound model and the shared
                    // adapter instance (possibly null).
                    JCAResource jcaResource = new JCAResource(this, outbound, ra);
                    // With a null name, JMX takes the object name from the MBean itself during
                    // registration.
                    getMBeanServer().registerMBean(jcaResource, null);
                    // Recorded on the model before start, so if start then throws, unload still
                    // finds and unregisters this MBean.
                    outbound.setJcaResourceObject(jcaResource);
                    // Started only after registration succeeds; if registration throws, the model
                    // is never given the object.
                    jcaResource.start();
                } catch (Exception ex) {
                    // The exception is passed to the logger, so the cause of the failure is kept
                    // in the log.
                    log.error("Faield to load resource adapter '" + outbound.getJndiName() + "'", ex);
                    // XXX should we just cleanup everything ??
                }
            }
            
            // Register message endpoint providers for all the inbound
            // resource adapters.

            MessageProviderRegistry registry = MessageProviderRegistry.getInstance();
            // Must be derived the same way as in unloadConnectorModule, because providers are
            // registered and later removed under this id.
            String moduleId = getConnectorModuleId(module);
            
            // Each inbound listener type gets its own provider; all providers of a module share
            // one id in the registry.
            for (InboundResourceAdapterModel inbound : module.getInboundResourceAdapterModels()) {
                // Errors from creating or registering a provider are logged and skipped; the
                // exception object is not passed to the logger here.
                try {
                    // Passes the same adapter instance used by the outbound resources, which may
                    // be null when the module has none.
                    MessageProvider provider = createMessageProvider(module, inbound, ra);
                    // Several providers can be registered under one moduleId; unload removes them
                    // together.
                    registry.registerMessageProvider(moduleId, provider);
                } catch (Exception ex) {
                    log.error("Failed to create message endpoint provider for message listener '"
                            + inbound.getMessageListenerType() + "'");
                }
            }
            
        } finally {
            // Runs on both normal and exceptional exit, so the calling thread never keeps the
            // module's loader.
            Thread.currentThread().setContextClassLoader(oriCl);
        }
    }

    /**
     * Call this to unload a connector module.
     */
    public void unloadConnectorModule(ConnectorModule module)
        throws Exception
    {
        // Unexport the JCA resources we declared in this module.

        for (OutboundResourceAdapterModel model : module.getOutboundResourceAdapterModels()) {
            // Null when the resource was never registered for this model, for example when loading
            // that definition failed before the object was set.
            JCAResource jcaResource = model.getJcaResourceObject();

            // Skipping null makes unload safe to call for models whose resource never loaded.
            if (jcaResource != null) {
                // Cleared before unregistering, so the model drops the reference even if
                // unregistration fails.
                model.setJcaResourceObject(null);

                try {
                    // Unregisters by the name the resource reports, which is the name assigned
                    // when it was registered with a null name.
                    getMBeanServer().unregisterMBean(jcaResource.objectName());
                } catch (MBeanException ex) {
                    // MBeanException wraps an exception thrown by the MBean itself; the wrapped
                    // target is logged so the real cause shows.
                    log.error("Failed to unload resource adapter '" + model.getJndiName() + "'", ex.getTargetException());
                } catch (RuntimeMBeanException ex) {
                    // RuntimeMBeanException wraps a runtime exception from the MBean; its target
                    // is logged instead of the wrapper.
                    log.error("Faield to unload resource adapter '" + model.getJndiName() + "'", ex.getTargetException());
                } catch (RuntimeErrorException ex) {
                    // RuntimeErrorException carries an Error, reached through getTargetError
                    // rather than getTargetException.
                    log.error("Failed to unload resource adapter '" + model.getJndiName() + "'", ex.getTargetError());
                } catch (Exception ex) {
                    // Any other failure is logged as it is; no branch rethrows, so unload always
                    // goes on to the providers and the adapter.
                    log.error("Failed to unload resource adapter '" + model.getJndiName() + "'", ex);
                }
            }
        }

        // Disconnect message providers associated with this resource
        // adapter.

        MessageProviderRegistry registry = MessageProviderRegistry.getInstance();
        // Same derivation as in loadConnectorModule, so this reaches exactly the providers
        // registered there.
        String moduleId = getConnectorModuleId(module);
        // Removes every provider stored under this id in one call.
        registry.unregisterMessageProviders(moduleId);
        
        // Stop and destroy the resource adapter.

        ResourceAdapter ra = module.getResourceAdapterInstance();

        // Null when the module declared no adapter class or when start failed during load; nothing
        // is stopped then.
        if (ra != null)
            ra.stop();
    }


    /**
     * Instantiate the ResourceAdapter class in this RAR module
     * (using the default constructor) and populate the resource
     * adapter object with the config properties defined in the
     * module.
     *
     * @return The instantiated resource adapter or null if not
     * defined in this module.
     */
    private ResourceAdapter createResourceAdapterInstance(ConnectorModule module)
        throws ResourceException
    {
        // The class name comes from the module's parsed descriptor, which loadConnectorModule
        // ensures by calling initialize first.
        String raClassName = module.getResourceAdapterClass();

        // Both null and empty mean the module has no adapter, and callers read null as "none".
        if (raClassName == null || raClassName.length() == 0)
            return null;

        try {
            // The module's own loader is used, so the class resolves from the module and not from
            // the server's classpath.
            ClassLoader loader = module.getClassLoader();
            // A missing class throws ClassNotFoundException, which the last catch wraps in
            // ResourceException.
            Class raClass = loader.loadClass(raClassName);
            // Needs a public no-argument constructor; a class that does not implement
            // ResourceAdapter fails the cast with ClassCastException, which passes through
            // unwrapped.
            ResourceAdapter ra = (ResourceAdapter)raClass.newInstance(); // will be cast-able
            
            // Config properties from the descriptor are applied as JavaBean properties before
            // start is ever called on the instance.
            module.getConfigProperties().setJavaBeanProperties(ra);
            
            return ra;
        } catch (ResourceException ex) {
            throw ex;
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new ResourceException(ex);
        }
    }

    /**
     * Creates a new message provider for an inbound resource adapter
     * definition.
     */
    private MessageProvider createMessageProvider(ConnectorModule module,
                                                  InboundResourceAdapterModel inbound,
                                                  ResourceAdapter resourceAdapter)
        throws ResourceException
    {
        // Both classes named by the inbound definition are resolved through the module's loader.
        ClassLoader loader = module.getClassLoader();
        
        try {
            // The listener type is loaded but not checked against any interface; only the
            // activation spec class is checked below.
            Class messageListenerType = loader.loadClass(inbound.getMessageListenerType());
            Class activationSpecClass = loader.loadClass(inbound.getActivationSpecClass());
            
            // Rejects an activation spec class that does not implement ActivationSpec before any
            // provider is built.
            if (!ActivationSpec.class.isAssignableFrom(activationSpecClass)) {
                throw new ResourceException("The class '" + inbound.getActivationSpecClass() +
                                            "' must implement javax.resource.spi.ActivationSpec interface.");
            }
                
            // Built from the activation spec class itself, not from values in the descriptor; the
            // required property names are passed separately.
            ConfigProperties configProperties = new ConfigProperties(activationSpecClass);
            String[] requiredConfigProperties = inbound.getRequiredConfigProperties();
                
            // Receives the adapter instance, which is null when the module has no adapter class.
            return new JCAMessageProvider(resourceAdapter,
                                          messageListenerType,
                                          activationSpecClass,
                                          configProperties,
                                          requiredConfigProperties);
         } catch (ResourceException ex) {
             // As in createResourceAdapterInstance, resource and runtime exceptions pass through
             // and other checked exceptions, such as ClassNotFoundException, are wrapped.
             throw ex;
         } catch (RuntimeException ex) {
             throw ex;
         } catch (Exception ex) {
             throw new ResourceException(ex);
         }
    }

    /**
     * Returns the id of the connector module to be used by the
     * message provider registry.
     */
    private String getConnectorModuleId(ConnectorModule module)
    {
        // For a module of type RAR the id is the application name alone; otherwise the module name
        // is appended so several modules in one application get distinct ids.
        if (module.getModuleType() == ModuleType.RAR) {
            return module.getApplication().getName();
        } else {
            // For example, application "shop" with module "inbound.rar" gives "shop:inbound.rar".
            return module.getApplication().getName() + ":" + module.getName();
        }
    }

    // 校验授权, 未授权时忽略本服务
    protected void initService()
        throws Exception
    {
        // 授权参数
        int lic_version = 0;            // 授权文件版本
        // These fields keep their defaults when decoding stops early; the final gate reads only
        // lic_granted, lic_prodname and lic_edition, and lic_granted starts non-zero, so it never
        // grants by default.
        String lic_sn = null;
        String lic_cdkey = null;
        String lic_prodname = null;     // 授权的产品名称
        String lic_edition = null;      // 产品版本
        String lic_editionAlias = null; // 产品版本别名
        String lic_prodversion = null;  // 产品版本号
        String lic_licensee = null;     // 合法使用者
        String lic_addressStr = "";     // 可访问的IP地址String串
        int lic_address = 0;            // 可访问的IP地址
        int lic_connections = 0;        // 允许的最大连接数
        long lic_datefrom = 0;          // 开始时间
        int lic_durationDays = 0;       // 持续时间
        int lic_licenses = 0;           // 授权数(旧版本为CPU个数)
        String lic_extraAttrs = null;   // 额外的属性(如allowedIPs、port、id)
        // 签名有关参数
        String lic_ip = null;
        // Stays -1 unless a port is read from the extra attributes.
        int lic_port = -1;
        // Default device id used when the extra attributes carry none.
        String lic_id = "0000000000";
        String signature = null;
        byte[] lic_input = null;
        // 授权文件名
        File lic_file = null;
        // 授权结果描述
        int lic_granted = 0x7f000001; // 3 - program not found

        // Any Throwable in this block is caught at its end and only its message is printed;
        // lic_granted then keeps its last value, so the gate below grants only if the block
        // reached zero.
        try {
            // 获取版本标识串
            String verfile = "com/fensalor/" + "web/WebSe" + "rviceUtil.cl" + "ass";

            // 正确的MD5字串
            InputStream ins = FileUtil.class.getClassLoader().getResourceAsStream(verfile);
            // Hashes a class resource found through FileUtil's class loader; the stream is closed
            // right after hashing.
            String lic_webstr = FileUtil.md5(ins);
            ins.close();

            // The hash must equal one of the two accepted digests; any other value throws here and
            // skips all later steps.
            if (!lic_webstr.equals("24061251643cc4eda7a54ace6e378950")
                    && !lic_webstr.equals("037b4ddf120b1d983d526bb052de5d99")) {
                // 字串出错, 产品标识错误
                throw new Exception("er" + "ror!");
            }

            // Three 16-byte buffers are filled from pairs of long constants; only the first 7 or
            // 11 bytes are read later as strings.
            byte[] lic_name = new byte[16];
            byte[] share_lic_name = new byte[16];
            byte[] share_lic_dir = new byte[16];
            long _xx, _yy;
            _xx = 7105912L;
            _yy = 3343205216377071980L;
            // Each pass stores the low byte of both longs and shifts them right by 8: the second
            // constant fills indices 0 to 7 and the first fills 8 to 15, least significant byte
            // first.
            for (int _i = 8; _i > 0; _i--) {
                lic_name[16 - _i] = (byte) _xx;
                lic_name[8 - _i] = (byte) _yy;
                _xx = _xx >> 8;
                _yy = _yy >> 8;
            }
            _xx = 0L;
            _yy = 29401359424121196L;
            for (int _i = 8; _i > 0; _i--) {
                share_lic_name[16 - _i] = (byte) _xx;
                share_lic_name[8 - _i] = (byte) _yy;
                _xx = _xx >> 8;
                _yy = _yy >> 8;
            }
            _xx = 3158064L;
            _yy = 3487320404452927852L;
            for (int _i = 8; _i > 0; _i--) {
                share_lic_dir[16 - _i] = (byte) _xx;
                share_lic_dir[8 - _i] = (byte) _yy;
                _xx = _xx >> 8;
                _yy = _yy >> 8;
            }
            // 加密授权文件使用
            String keypath = System.getProperty(new String(share_lic_name, 0, 0, 7));
            // With no value, or an empty one, a default file under the home directory is used, and
            // if that does not exist a second default file name is tried. The deprecated
            // String(byte[], hibyte, offset, count) constructor turns each byte into one char.
            if (keypath == null || keypath.equals("")) {
                // 默认路径
                lic_file = new File(Config.getFensalorHome(),
                        new String(share_lic_dir, 0, 0, 7) + "/" + new String(share_lic_dir, 0, 0, 7));
                // No existence check follows this fallback; a missing file makes parse throw,
                // which is caught by the outer handler.
                if (!lic_file.exists())
                    lic_file = new File(Config.getFensalorHome(), new String(lic_name, 0, 0, 11));
            } else {
                // 指定路径
                lic_file = new File(keypath);
                // A given path that does not exist as given is resolved again relative to the home
                // directory.
                if (!lic_file.exists()) {
                    lic_file = new File(Config.getFensalorHome(), keypath);
                }
            }


            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = dbf.newDocumentBuilder();
            // Parsing errors and a missing file throw here and end the check.
            Document doc = builder.parse(lic_file);
            Element root = doc.getDocumentElement();
            // DOM returns an empty string, not null, when the root has no such attribute, so
            // decoding then runs on empty input.
            signature = root.getAttribute("signature");

            // 签名串解码, 需要兼容com.fensalor.util.Base64和com.fensalor.license.util.Base64
            Class base64;
            // Catching Throwable means linkage errors also fall through to the second class, not
            // only ClassNotFoundException.
            try {
                // com.fensalor.util.Base64可能不存在
                base64 = Class.forName("com.fensalor.util.Base64");
            } catch (Throwable ex) {
                base64 = Class.forName("com.fensalor.license.util.Base64");
            }
            // Looks up a static decodeBase64(byte[]) method; the null receiver in invoke works
            // only because the method is static.
            Method decodeBase64Method = base64.getMethod("decodeBase64", new Class[] { byte[].class });
            // The attribute text is turned into UTF-8 bytes before decoding, and the result is the
            // raw signed payload, also kept as lic_input.
            lic_input = (byte[]) decodeBase64Method.invoke(null, new Object[] { signature.getBytes("UTF-8") });
            // 公匙: 模长(2字节), 指数长(2字节), 模, 指数
            byte[] _key = { 0, 0, 0, 0 };

            // Key layout: a big-endian 16-bit modulus length, a 16-bit exponent length, then the
            // modulus bytes and the exponent bytes in that order.
            int _nlen = ((_key[0] & 0xff) << 8) | (_key[1] & 0xff);
            int _elen = ((_key[2] & 0xff) << 8) | (_key[3] & 0xff);
            byte[] _nbytes = new byte[_nlen];
            byte[] _ebytes = new byte[_elen];

            // The modulus starts right after the four length bytes and the exponent right after
            // the modulus.
            System.arraycopy(_key, 4, _nbytes, 0, _nlen);
            System.arraycopy(_key, 4 + _nlen, _ebytes, 0, _elen);

            // Signum 1 reads both byte arrays as unsigned magnitudes, so a leading byte of 0x80 or
            // more does not make them negative.
            BigInteger _n = new BigInteger(1, _nbytes);
            BigInteger _e = new BigInteger(1, _ebytes);

            // Modulus Size
            int _keySize = (_n.bitLength() + 7) / 8;
            // Each input block is one modulus length and each output block is one byte shorter;
            // with a 1024-bit modulus that is 128 bytes in and 127 out, so 300 input bytes make
            // ceil(300/128) = 3 blocks and 381 output bytes.
            int _inputBlockSize = _keySize;
            int _outputBlockSize = _keySize - 1;
            int _outSize = ((lic_input.length + _inputBlockSize - 1) / _inputBlockSize) * _outputBlockSize;
            byte[] _output = new byte[_outSize];

            int _inputOffset = 0, _outputOffset = 0;
            // Walks the input one full block at a time, writing each result block at the matching
            // output offset.
            while (_inputOffset < lic_input.length) {
                byte[] _block = new byte[_inputBlockSize];
                int _remainder = lic_input.length - _inputOffset;
                // A short last block is copied to the start of a zero-filled block, so it is
                // padded with zeros on the right; 44 remaining bytes fill indexes 0 to 43 of 128.
                if (_remainder > _inputBlockSize)
                    System.arraycopy(lic_input, _inputOffset, _block, 0, _inputBlockSize);
                else
                    System.arraycopy(lic_input, _inputOffset, _block, 0, _remainder);
                // Read unsigned, so the block's top bit never makes the value negative.
                BigInteger _x = new BigInteger(1, _block);
                // Raises the block to the exponent modulo the modulus, giving the recovered block.
                BigInteger _y = _x.modPow(_e, _n);
                // toByteArray may be shorter than an output block, or one byte longer because of a
                // sign byte, so the next branch normalizes it to exactly _outputBlockSize bytes.
                _block = _y.toByteArray();
                // Shorter results are right-aligned, leaving zeros in front: a 125-byte result
                // lands at offsets 2 to 126 of its 127-byte slot.
                if (_block.length <= _outputBlockSize)
                    System.arraycopy(_block, 0, _output, _outputOffset + _outputBlockSize - _block.length,
                            _block.length);
                else {
                    // Longer results keep only their last _outputBlockSize bytes, which drops the
                    // leading sign byte.
                    System.arraycopy(_block, _block.length - _outputBlockSize, _output, _outputOffset, _outputBlockSize);
                }

                _inputOffset += _inputBlockSize;
                _outputOffset += _outputBlockSize;
            }

            // The first two output bytes give the record length and the next two the offset of its
            // first byte, both big-endian.
            int lic_len = ((_output[0] & 0xff) << 8) | (_output[1] & 0xff);
            int lic_off = ((_output[2] & 0xff) << 8) | (_output[3] & 0xff);
            byte[] lic_data = new byte[lic_len];
            // The record bytes form a chain: each byte is followed by the two-byte offset of the
            // next one. With a length of 2 and a start at 4, byte 4 is taken, bytes 5 and 6
            // holding 0 and 9 move to offset 9, and byte 9 is taken next.
            for (int _i = 0; _i < lic_len; _i++) {
                lic_data[_i] = _output[lic_off];
                lic_off = ((_output[lic_off + 1] & 0xff) << 8) | (_output[lic_off + 2] & 0xff);
            }

            // 获取授权定义
            ByteArrayInputStream _bis = new ByteArrayInputStream(lic_data);
            // DataInputStream reads big-endian numbers, and readUTF reads a two-byte length
            // followed by modified UTF-8 text.
            DataInputStream _in = new DataInputStream(_bis);

            // Serial number, key and product name are the common header for every record version;
            // the layout after them depends on lic_version.
            lic_version = _in.readShort();
            lic_sn = _in.readUTF(); // 序列号
            lic_cdkey = _in.readUTF(); // CD-KEY
            lic_prodname = _in.readUTF(); // 产品名称

            // Version 4 and up adds edition, edition alias, product version and licensee before
            // the numeric fields.
            if (lic_version >= 4) {
                // 版本大于等于4
                lic_edition = _in.readUTF(); // 授权版本
                lic_editionAlias = _in.readUTF();
                lic_prodversion = _in.readUTF(); // 产品版本号
                lic_licensee = _in.readUTF(); // 合法用户
                // From version 32, a virtual edition record holds its address as text; every other
                // record holds a 32-bit address.
                if (lic_version >= 32 && "Virtual Edition".equals(lic_edition)) {
                    // 适用于云版本
                    lic_addressStr = _in.readUTF();
                } else {
                    lic_address = _in.readInt(); // IP地址
                }
                lic_connections = _in.readInt(); // 连接数
                lic_datefrom = _in.readLong(); // 开始时间
                lic_durationDays = _in.readInt(); // 持续时间
                lic_licenses = _in.readInt(); // 授权的CPU个数
                // Extra attributes are optional and read only when bytes remain after the licenses
                // count.
                if (_in.available() > 0)
                    lic_extraAttrs = _in.readUTF(); // 额外属性描述
            } else if (lic_version == 3) {
                // Version 3 uses a different field order, with the licenses count first and the
                // address last.
                lic_licenses = _in.readInt(); // 授权的CPU个数
                lic_connections = _in.readInt(); // 连接数
                lic_datefrom = _in.readLong(); // 开始时间
                lic_durationDays = _in.readInt(); // 持续时间
                lic_address = _in.readInt(); // IP地址
                // The licensee is read only when bytes remain, so shorter version 3 records leave
                // it null.
                if (_in.available() != 0) // V3版本之后支持
                    lic_licensee = _in.readUTF(); // 合法用户
            } else {
                // Versions below 3 store the count as text, with or without a "CPU" suffix; "4CPU"
                // and "4" both give 4.
                String _cpus = _in.readUTF(); // CPU数目
                if (_cpus.endsWith("CPU")) {
                    lic_licenses = Integer.parseInt(_cpus.substring(0, _cpus.length() - 3));
                } else {
                    lic_licenses = Integer.parseInt(_cpus);
                }
                // Old records carry no duration or connection fields; they are derived from the
                // address below.
                lic_datefrom = _in.readLong(); // 开始时间
                lic_address = _in.readInt(); // 允许的IP
                // An address of -1 selects the 5 connection, 15 day values; any other address
                // gives 0 and 0, and the period check later treats 0 days as no end date.
                if (lic_address == -1) {
                    // 试用版本
                    lic_connections = 5;
                    lic_durationDays = 15;
                } else {
                    // 正式版本
                    lic_connections = 0;
                    lic_durationDays = 0;
                }
            }
            lic_ip = (((lic_address >>> 24) & 0xFF)) + "." + (((lic_address >>> 16) & 0xFF)) + "."
                    + (((lic_address >>> 8) & 0xFF)) + "." + (((lic_address >>> 0) & 0xFF));
            try {
                String myKey = "I";
                // For the virtual edition, lic_granted is set from the validity period alone and
                // lic_address becomes -1; the host address checks further down are skipped for
                // this edition.
                if ("Virtual Edition".equals(lic_edition)) {
                    // 云版本
                    if (!"I".equals(myKey)) {
                        // 获取AC认证端口
                        int flag1 = lic_extraAttrs.indexOf("'port':'");
                        int flag2 = lic_extraAttrs.indexOf("'", flag1 + 8);
                        String acValue = lic_extraAttrs.substring(flag1 + 8, flag2);
                        lic_port = Integer.parseInt(acValue);
                        // 获取设备ID
                        flag1 = lic_extraAttrs.indexOf("'id':'");
                        if (flag1 > -1) {
                            // 授权中可能没有ID
                            flag2 = lic_extraAttrs.indexOf("'", flag1 + 6);
                            lic_id = lic_extraAttrs.substring(flag1 + 6, flag2);
                        }
                        String licVersion = System.getProperty("com" + "." + "a" + "pusic.licen" + "se.version");
                        if ("1.0".equals(licVersion)) {
                            // 在线授权 1.0版本
                            Socket socket = null;
                            BufferedOutputStream out = null;
                            BufferedInputStream in = null;
                            SecureRandom rand = new SecureRandom();
                            try {
                                List<byte[]> ipList = new ArrayList<byte[]>(); // IPV4地址
                                int ipLen = 0;
                                byte[] hwmac = null;
                                Enumeration<NetworkInterface> all = NetworkInterface.getNetworkInterfaces();
                                while (all.hasMoreElements()) {
                                    NetworkInterface nw = all.nextElement();
                                    if (nw.isLoopback())
                                        continue;
                                    // 校验非环回网卡
                                    byte[] mac = nw.getHardwareAddress();
                                    if (mac == null) {
                                        continue;
                                    }
                                    Enumeration<InetAddress> iparray = nw.getInetAddresses();
                                    while (iparray.hasMoreElements()) {
                                        InetAddress addr = iparray.nextElement();
                                        byte[] binAddr = addr.getAddress();
                                        if (binAddr.length == 4 && !addr.isLoopbackAddress()
                                                && !addr.isAnyLocalAddress() && !addr.isMulticastAddress()) { // 校验仅IPV4地址
                                            ipLen += 4;
                                            ipList.add(binAddr);
                                            if (hwmac == null) {
                                                hwmac = NetworkInterface.getByInetAddress(addr).getHardwareAddress();
                                            }
                                        }
                                    }
                                }
                                if (ipList.isEmpty()) {
                                    throw new IOException("client do" + "es NOT hav" + "e any netw"
                                            + "ork interf" + "ace!");
                                }
                                String pathid = Config.getServerRoot().getCanonicalPath();
                                // 获取Broker地址
                                String ipPort = BrokerMgrFac.getInstance().getBrokerAddress(new String(ipList.get(0)));
                                if (ipPort == null) {
                                    socket = new Socket(
                                            lic_version >= 32 && "Virtual Edition".equals(lic_edition) ? lic_addressStr
                                                    : lic_ip,
                                            lic_port);
                                } else {
                                    String[] ipPorts = ipPort.split(":");
                                    socket = new Socket(ipPorts[0], Integer.parseInt(ipPorts[1]));
                                }
                                out = new BufferedOutputStream(socket.getOutputStream());
                                byte[] pre = new byte[] { 77, 85, 88, 32, 97, 99, 115, 99, 13, 10 };
                                byte[] OKReply = new byte[] { 43, 79, 75, 13, 10 };
                                int waittime = Integer
                                        .getInteger("com" + "." + "a"
                                                + "pusic.licen" + "se.wait", 300);

                                ByteBuffer buff = ByteBuffer.allocate(8);
                                out.write(pre);
                                out.write("1.0".getBytes()); // 1.0
                                long nonce = rand.nextLong();
                                out.write(buff.putLong(nonce).array()); // nonce
                                buff.clear();
                                out.write(buff.putLong(System.currentTimeMillis()).array()); // timespan
                                out.write("I".getBytes()); // action
                                out.write(lic_id.getBytes()); // uniqueid
                                buff.clear();
                                out.write(buff.putLong(lic_input.length).array()); // len
                                out.write(lic_input); // licdata
                                buff.clear();
                                out.write(buff.putLong(ipLen).array()); // len
                                for (byte[] ipAddr : ipList) {
                                    out.write(ipAddr);
                                }
                                buff.clear();
                                out.write(buff.putLong(hwmac.length).array()); // len
                                out.write(hwmac); // binHW
                                buff.clear();
                                out.write(buff.putLong(pathid.length()).array()); // len
                                out.write(pathid.getBytes()); // pathid
                                out.flush();
                                String[] signMethods = new String[] { "HmacSHA1", "HmacSHA256", "HmacSHA512", "HmacMD5" };
                                String methodName = signMethods[(int) (Math.abs(nonce) % signMethods.length)];
                                Mac mac = Mac.getInstance(methodName);
                                mac.init(new SecretKeySpec(ByteBuffer.allocate(8).putLong(nonce).array(), methodName));
                                byte[] expectedResponse = mac.doFinal(lic_licensee.getBytes(Charset.forName("UTF-8")));
                                int respLen = expectedResponse.length;
                                byte[] response = new byte[respLen];
                                // 先读 5
                                byte[] resTmp = new byte[5];
                                in = new BufferedInputStream(socket.getInputStream());
                                int len = in.read(resTmp);
                                int offset = len;
                                int loopNum = 3;
                                while (len < resTmp.length && loopNum > 0) {
                                    int count = in.read(resTmp, offset, resTmp.length - offset);
                                    offset += count;
                                    loopNum--;
                                    Thread.sleep(waittime);
                                }
                                if (Arrays.equals(resTmp, OKReply)) {
                                    len = in.read(response);
                                } else {
                                    // 确保依次读取后续mac
                                    System.arraycopy(resTmp, 0, response, 0, 5);
                                    len = in.read(response, 5, respLen - 5);
                                    len += 5;
                                }
                                offset = len;
                                loopNum = 3;
                                while (len < respLen && loopNum > 0) {
                                    int count = in.read(response, offset, respLen - offset);
                                    len += count;
                                    offset += count;
                                    loopNum--;
                                    Thread.sleep(waittime);
                                }
                                if (len != expectedResponse.length || !Arrays.equals(response, expectedResponse)) {
                                    throw new Exception(new String(response));
                                }
                            } catch (IOException _ex) {
                                throw _ex;
                            } finally {
                                if (out != null) {
                                    try {
                                        out.close();
                                    } catch (IOException ioe) {
                                    }
                                }
                                if (in != null) {
                                    try {
                                        in.close();
                                    } catch (IOException ioe) {
                                    }
                                }
                                if (socket != null) {
                                    try {
                                        socket.close();
                                    } catch (IOException ioe) {
                                    }
                                }
                            }
                        } else {
                            // 在线授权 2.0版本
                            Socket socket = null;
                            BufferedOutputStream out = null;
                            BufferedInputStream in = null;
                            SecureRandom rand = new SecureRandom();
                            try {
                                StringBuffer ipList = new StringBuffer();
                                String hwmac = null;
                                Enumeration<NetworkInterface> all = NetworkInterface.getNetworkInterfaces();
                                while (all.hasMoreElements()) {
                                    NetworkInterface nw = all.nextElement();
                                    if (nw.isLoopback())
                                        continue;
                                    // 校验非环回网卡
                                    byte[] mac = nw.getHardwareAddress();
                                    if (mac == null) {
                                        continue;
                                    }
                                    Enumeration<InetAddress> iparray = nw.getInetAddresses();
                                    while (iparray.hasMoreElements()) {
                                        InetAddress addr = iparray.nextElement();
                                        if (!addr.isLoopbackAddress() && !addr.isAnyLocalAddress()
                                                && !addr.isMulticastAddress()) {
                                            ipList.append(addr.getHostAddress());
                                            ipList.append(",");
                                            if (hwmac == null) {
                                                StringBuffer sb = new StringBuffer();
                                                byte[] tmac = NetworkInterface.getByInetAddress(addr)
                                                        .getHardwareAddress();
                                                for (int i = 0; i < tmac.length; i++) {
                                                    if (i != 0) {
                                                        sb.append("-");
                                                    }
                                                    // 字节转成16进制字符串
                                                    String s = Integer.toHexString(tmac[i] & 0xFF);
                                                    sb.append(s.length() == 1 ? 0 + s : s);
                                                }
                                                hwmac = sb.toString().toUpperCase();
                                            }
                                        }
                                    }
                                }
                                if (ipList.length() == 0) {
                                    throw new IOException("client do" + "es NOT hav" + "e any netw"
                                            + "ork interf" + "ace!");
                                }
                                String pathid = Config.getServerRoot().getCanonicalPath();
                                long nonce = rand.nextLong();
                                String authIP = lic_version >= 32 && "Virtual Edition".equals(lic_edition) ? lic_addressStr
                                        : lic_ip;
                                int authPort = lic_port;
                                // 获取Broker地址
                                String ipPort = BrokerMgrFac.getInstance().getBrokerAddress(ipList.toString());
                                if (ipPort != null) {
                                    String[] ipPorts = ipPort.split(":");
                                    authIP = ipPorts[0];
                                    authPort = Integer.parseInt(ipPorts[1]);
                                }
                                StringBuilder reqData = new StringBuilder();
                                String urlEncoding = "UTF-8";
                                reqData.append("version").append("=").append("2.0").append("&");
                                reqData.append("timestamp").append("=").append(String.valueOf(System.currentTimeMillis())).append("&");
                                reqData.append("nonce").append("=").append(String.valueOf(nonce)).append("&");
                                reqData.append("actionFlag").append("=").append("I").append("&");
                                reqData.append("id").append("=").append(lic_id).append("&");
                                reqData.append("ipList").append("=").append(ipList.toString()).append("&");
                                reqData.append("mac").append("=").append(hwmac).append("&");
                                reqData.append("pathID").append("=").append(pathid).append("");
                                StringBuilder reqMsg = new StringBuilder();
                                reqMsg.append("POST ").append("/").append(" HTTP/1.1\r\n");
                                reqMsg.append("Cache-Control: no-cache\r\n");
                                reqMsg.append("Pragma: no-cache\r\n");
                                reqMsg.append("User-Agent: JavaSocket/").append(System.getProperty("java.version")).append("\r\n");
                                reqMsg.append("Host: ").append(authIP).append("\r\n");
                                reqMsg.append("Accept: text/html\r\n");
                                reqMsg.append("Connection: close\r\n");
                                reqMsg.append("Content-Type: application/x-www-form-urlencoded; charset=").append(urlEncoding).append("\r\n");
                                reqMsg.append("Content-Length: ").append(reqData.toString().getBytes().length).append("\r\n");
                                reqMsg.append("\r\n");
                                reqMsg.append(reqData);
                                // 发送请求
                                socket = new Socket(authIP, authPort);
                                out = new BufferedOutputStream(socket.getOutputStream());
                                in = new BufferedInputStream(socket.getInputStream());
                                out.write(reqMsg.toString().getBytes());
                                out.flush();
                                String[] signMethods = new String[] { "HmacSHA1", "HmacSHA256", "HmacSHA512", "HmacMD5" };
                                String methodName = signMethods[(int) (Math.abs(nonce) % signMethods.length)];
                                Mac mac = Mac.getInstance(methodName);
                                mac.init(new SecretKeySpec(ByteBuffer.allocate(8).putLong(nonce).array(), methodName));
                                byte[] expectedResponse = mac.doFinal(lic_licensee.getBytes(Charset.forName("UTF-8")));

                                int respLen = expectedResponse.length;
                                ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
                                byte[] buffer = new byte[100];
                                int len = -1;
                                while ((len = in.read(buffer)) != -1) {
                                    bytesOut.write(buffer, 0, len);
                                }
                                byte[] respBuffer = bytesOut.toByteArray();
                                byte[] response = Utils.analyseAgentResponse(respBuffer);
                                if (!Arrays.equals(response, expectedResponse)) {
                                    throw new Exception(new String(response));
                                }
                            } catch (IOException _ex) {
                                throw _ex;
                            } finally {
                                if (out != null) {
                                    try {
                                        out.close();
                                    } catch (IOException ioe) {
                                    }
                                }
                                if (in != null) {
                                    try {
                                        in.close();
                                    } catch (IOException ioe) {
                                    }
                                }
                                if (socket != null) {
                                    try {
                                        socket.close();
                                    } catch (IOException ioe) {
                                    }
                                }
                            }
                        }
                    }
                    // 检验时间
                    if (lic_durationDays > 0) {
                        // Elapsed milliseconds since the start time; a negative value means the
                        // start lies in the future and counts as outside the period.
                        long _timediff = System.currentTimeMillis() - lic_datefrom;
                        // The L suffixes make the product long: 30 days is 2,592,000,000 ms, above
                        // the int maximum of 2,147,483,647.
                        if (_timediff >= 0 && _timediff < (lic_durationDays * 86400L * 1000L)) {
                            lic_granted = 0;
                        } else {
                            // A start in the future or a period that has run out both produce this
                            // same non-zero value, which the final gate rejects.
                            lic_granted = 0x7f000002; // 2 - period expired
                        }
                    } else {
                        // 持久授权
                        lic_granted = 0;
                    }
                    // Set after the period check, and read only by the non-virtual branch, which
                    // this edition never enters.
                    lic_address = -1;
                }
            } catch (Throwable _ex) {
                // 授权失败
                lic_granted = -1; // invalid od corrupted
                // Failures from the virtual-edition handling only set lic_granted to -1 and print
                // the message; for other editions the next branch sets lic_granted again.
                System.out.println(_ex.getMessage());
            }
            // Only non-virtual editions reach the address checks and the second period check.
            if (!"Virtual Edition".equals(lic_edition)) {
                // 非云平台
                Throwable taddr = null;
                // 检验主机地址是否授权
                try {
                    // Until the period check below runs, lic_granted holds the licensed address;
                    // that check runs only when no address check has thrown.
                    lic_granted = lic_address;
                    // Records older than version 2 skip both host checks and go straight to the
                    // period check.
                    if (lic_version >= 2) {
                        boolean ck = false;
                        // Finds the 14-character marker 'allowedIPs':' in the extra attributes;
                        // when the marker or the attributes are missing, the prefix check is
                        // skipped.
                        int flag1 = lic_extraAttrs == null ? -1
                                : lic_extraAttrs.indexOf(new StringBuffer().append("'allo").append("wedI").append("Ps':'").toString());

                        // The prefix runs from just after the marker up to the next single quote:
                        // "'allowedIPs':'192.168'" gives "192.168".
                        if (flag1 > -1) {
                            int flag2 = lic_extraAttrs.indexOf("'", flag1 + 14);
                            String in = lic_extraAttrs.substring(flag1 + 14, flag2);
                            String regEx = new StringBuffer().append("^").append(in).append("\\.")
                                    .append(".*$").toString();
                            // 编译正则表达式
                            Pattern p = Pattern.compile(regEx);
                            // The local host address is tried first; other interfaces are scanned
                            // only if it does not match.
                            InetAddress lh = InetAddress.getLocalHost();
                            String ip = lh.getHostAddress();
                            byte[] adds = lh.getAddress();
                            if (p.matcher(ip).matches()) {
                                ck = true;
                            } else {
                                Enumeration<NetworkInterface> netInts = NetworkInterface.getNetworkInterfaces();
                                // The scan stops at the first address on any interface that
                                // matches the pattern.
                                while (netInts.hasMoreElements() && !ck) {
                                    NetworkInterface networkInterface = netInts.nextElement();
                                    Enumeration<InetAddress> ips = networkInterface.getInetAddresses();
                                    while (ips.hasMoreElements() && !ck) {
                                        lh = ips.nextElement();
                                        // adds follows each address examined, so after a failed
                                        // scan it holds the last address seen.
                                        adds = lh.getAddress();
                                        String tip = lh.getHostAddress();
                                        if (p.matcher(tip).matches()) {
                                            ck = true;
                                        }
                                    }
                                }
                            }
                            // With no match, the first four bytes of the last examined address are
                            // packed into lic_address before throwing, which sets taddr.
                            if (!ck) {
                                lic_address = ((adds[0] & 0xff) << 24) + ((adds[1] & 0xff) << 16)
                                        + ((adds[2] & 0xff) << 8) + (adds[3] & 0xff);
                                throw new Exception("error");
                            }
                        }
                        // When the record names a specific address, binding a server socket to it
                        // shows the address belongs to this host.
                        if (lic_address != -1) {
                            // 检验IP地址
                            InetAddress _addr = InetAddress.getByName(lic_ip);
                            // Port 0 picks any free port and backlog 1 is enough, since the socket
                            // is closed at once; binding to an address this host does not have
                            // throws.
                            ServerSocket _ss = new ServerSocket(0, 1, _addr);
                            _ss.close();
                        }
                    }
                } catch (Throwable _ex) {
                    // Any failure in the address checks is kept here, which skips the period check
                    // and leaves lic_granted as set above.
                    taddr = _ex;
                }
                // Same period rule as for the virtual edition: zero or negative days grant with no
                // end date, and otherwise the current time must fall inside the window.
                if (taddr == null) {
                    // 检验时间
                    if (lic_durationDays > 0) {
                        long _timediff = System.currentTimeMillis() - lic_datefrom;
                        if (_timediff >= 0 && _timediff < (lic_durationDays * 86400L * 1000L)) {
                            lic_granted = 0;
                        } else {
                            // 无效时间
                            lic_granted = 0x7f000002; // 2 - period expired
                        }
                    } else {
                        // 持久授权
                        lic_granted = 0;
                    }
                }
            }
        } catch (Throwable _ex) {
            // 授权失败
            System.out.println(_ex.getMessage());
        }
        // 仅授权的产品和版本才能继续启动
        if (lic_granted == 0 && lic_prodname != null
                && (("Fensalor Application Server".equals(lic_prodname) && "Education Edition".equals(lic_edition))
                        || ("Fensalor Application Server".equals(lic_prodname) && "Standard Edition".equals(lic_edition))
                        || ("Fensalor Application Server".equals(lic_prodname) && "Express Edition".equals(lic_edition))
                        || ("Fensalor Application Server".equals(lic_prodname) && "Enterprise Edition".equals(lic_edition))
                        || ("Fensalor Application Server".equals(lic_prodname) && "Virtual Edition".equals(lic_edition))
                        || ("Fensalor Message Queue".equals(lic_prodname) && "".equals(lic_edition))
                        || ("Fensalor Exchange And Integration Platform Site".equals(lic_prodname) && "".equals(lic_edition))
                        || ("Fensalor Exchange And Integration Platform Central Server".equals(lic_prodname)
                                && "".equals(lic_edition))
                        || ("Fensalor Enterprise Service Bus Access Agent".equals(lic_prodname) && "".equals(lic_edition))
                        || ("Fensalor Enterprise Service Bus".equals(lic_prodname) && "".equals(lic_edition))
                        || ("Fensalor Portal Server".equals(lic_prodname) && "Express Edition".equals(lic_edition))
                        || ("Fensalor Portal Server".equals(lic_prodname) && "Standard Edition".equals(lic_edition))
                        || ("Fensalor Portal Server".equals(lic_prodname) && "Education Edition".equals(lic_edition))
                        || ("Fensalor Portal Server".equals(lic_prodname) && "Enterprise Edition".equals(lic_edition))
                        || ("Fensalor Business Process Management".equals(lic_prodname) && "Express Edition".equals(lic_edition))
                        || ("Fensalor Business Process Management".equals(lic_prodname) && "Education Edition".equals(lic_edition))
                        || ("Fensalor Business Process Management".equals(lic_prodname) && "Enterprise Edition".equals(lic_edition))
                        || ("Fensalor Master Data Management".equals(lic_prodname) && "".equals(lic_edition))
                        || ("Fensalor Cloud Platform".equals(lic_prodname) && "".equals(lic_edition)))) {
            // Reached only with lic_granted at zero, a product name present and one of the
            // accepted product and edition pairs; some products require an empty edition, which
            // readUTF yields from a zero-length field.
            if (servicePriority == null)
                servicePriority = "A";
            // The service starts with priority "A" unless a priority was already set.
            return;
        } else {
            // Every other outcome ends initService with this exception, including a decode failure
            // caught above or a product and edition pair that is not listed.
            throw new ServiceIgnoredException();
        }
    }

}
