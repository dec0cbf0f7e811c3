package com.fensalor.transaction.ots;

import com.fensalor.corba.ORBManager;
import com.fensalor.transaction.jta.TransactionManagerImpl;

import org.omg.CORBA.LocalObject;
import org.omg.CORBA.ORB;
import org.omg.IOP.Codec;
import org.omg.IOP.Encoding;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitInfoPackage.InvalidName;
import org.omg.PortableInterceptor.ORBInitializer;

/**
 * Registers the transaction current and the transaction manager as initial references, then
 * installs the interceptor that carries transaction context.
 */
public class OTSInitializer extends LocalObject implements ORBInitializer {
	/** The current of the ORBs made while there is no server ORB, as in a client JVM. */
	private static TransactionCurrent clientCurrent;
	private int slotId;
	private TransactionCurrent current;

	@Override
	public void pre_init(ORBInitInfo info) {
		try {
			// The slot must be allocated in pre_init. The same id is passed to both the current
			// and the interceptor so they share slot data.
			this.slotId = info.allocate_slot_id();
			ORB orb = ORBManager.getServerORB();
			if (orb != null) {
				this.current = ORBManager.getTransactionCurrent(orb);
			} else {
				// Such ORBs share one current, as the server's ORBs share the server's, so a
				// transaction begun through one ORB goes with the calls made on any other.
				if (clientCurrent == null) {
					clientCurrent = new TransactionCurrent(this.slotId);
				}
				this.current = clientCurrent;
			}

			try {
				info.register_initial_reference("TransactionCurrent", this.current);
			} catch (InvalidName ex) {
				// If the standard name is rejected, the current is still registered under a
				// different name.
				info.register_initial_reference("xTransactionCurrent", this.current);
			}

			TransactionManagerImpl tm = new TransactionManagerImpl(this.current);
			info.register_initial_reference("TransactionManager", tm);
		} catch (Exception ex) {
			// Failures are only printed, so ORB start-up carries on without these references.
			ex.printStackTrace();
		}

	}

	@Override
	public void post_init(ORBInitInfo info) {
		try {
			// Format 0 with version 1.2 is CDR encapsulation, used to encode the service context.
			Encoding encoding = new Encoding(org.omg.IOP.ENCODING_CDR_ENCAPS.value, (byte) 1, (byte) 2);
			Codec codec = info.codec_factory().create_codec(encoding);
			RequestInterceptor interceptor = new RequestInterceptor(this.current, codec, this.slotId);
			info.add_client_request_interceptor(interceptor);
			info.add_server_request_interceptor(interceptor);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}
}
