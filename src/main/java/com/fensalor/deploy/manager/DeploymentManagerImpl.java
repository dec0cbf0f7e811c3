/*
 * Implements the standard J2EE deployment manager against a Fensalor server, reaching the server's
 * management beans over a JMX connector that is found by JNDI lookup. The connection is opened
 * lazily by getMBeanServer and cached until release. Query methods walk from the J2EEDomain bean
 * to its Servers and their DeployedObjects, building TargetModuleIDImpl trees with module types,
 * children and web URLs. Distribute, redeploy, start, stop and undeploy each start a worker thread
 * and return a ProgressObjectImpl at once; the thread posts messages and one final event. Public
 * operations need the connected flag, set by the four-argument constructor or setConnected.
 */
package com.fensalor.deploy.manager;

import com.fensalor.deploy.runtime.J2EEApplicationMBean;
import com.fensalor.deploy.runtime.J2EEDeployer;
import com.fensalor.deploy.runtime.J2EEDeployerMBean;
import com.fensalor.jmx.MBeanProxy;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import javax.enterprise.deploy.model.DeployableObject;
import javax.enterprise.deploy.shared.CommandType;
import javax.enterprise.deploy.shared.DConfigBeanVersionType;
import javax.enterprise.deploy.shared.ModuleType;
import javax.enterprise.deploy.shared.StateType;
import javax.enterprise.deploy.spi.DeploymentConfiguration;
import javax.enterprise.deploy.spi.DeploymentManager;
import javax.enterprise.deploy.spi.Target;
import javax.enterprise.deploy.spi.TargetModuleID;
import javax.enterprise.deploy.spi.exceptions.DConfigBeanVersionUnsupportedException;
import javax.enterprise.deploy.spi.exceptions.InvalidModuleException;
import javax.enterprise.deploy.spi.exceptions.TargetException;
import javax.enterprise.deploy.spi.status.ProgressObject;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.naming.Context;
import javax.naming.InitialContext;

public class DeploymentManagerImpl implements DeploymentManager
{
	/**
	 * Set by the four-argument constructor or setConnected and cleared by release; checkState and
	 * getMBeanServer test it, and command threads read it before each module, so a release stops
	 * their remaining modules.
	 */
	private boolean connected;
	/**
	 * Host and port build both the IIOP provider URL and the http base of web module URLs;
	 * username and password form the JMX credential pair.
	 */
	private String host;
	private int port;
	private String username;
	private String password;

	/**
	 * Connector and connection stay null until the first getMBeanServer call, and are reset to
	 * null on a failed connect or on release.
	 */
	private JMXConnector jmxconnector;
	private MBeanServerConnection mbserver;

	/**
	 * Starts at V1_4 and changes only through setDConfigBeanVersion.
	 */
	private DConfigBeanVersionType currentDConfigBeanVersion = DConfigBeanVersionType.V1_4;

    private static final String NCTX_FACTORY = "com.fensalor.naming.jndi.CNContextFactory";

	/**
	 * Construct unconnected deployment manager.
	 */
	public DeploymentManagerImpl()
	{
		// Host and credentials stay unset, and checkState rejects every operation until
		// setConnected is called.
		this.connected = false;
	}

	/**
	 * Construct freshly connected deployment manager.
	 */
	public DeploymentManagerImpl(String host, int port, String username, String password)
	{
		// Only records the settings; no network connection is made here, since getMBeanServer
		// opens it on first use.
		this.connected	= true;
		this.host		= host;
		this.port		= port;
		this.username	= username;
		this.password	= password;
	}

   /**
	* Get the MBean server connection to Fensalor server.
	*/
	MBeanServerConnection getMBeanServer() throws Exception
	{
		// Connects once per session and returns the cached connection afterwards; when not
		// connected and nothing is cached, the method falls through and returns null.
		if (this.mbserver == null && this.connected) {
			try {
				Hashtable env = new Hashtable();
                env.put(InitialContext.INITIAL_CONTEXT_FACTORY, NCTX_FACTORY);
                env.put(InitialContext.PROVIDER_URL, "iiop://" + host + ":" + port);

				Context nctx = new InitialContext(env);

				// The connector object itself comes from the naming service, and is then connected
				// with the credentials.
				this.jmxconnector = (JMXConnector)nctx.lookup("jmx/rmi/RMIConnector");
				// Credentials travel as a two-element array, username then password, under the
				// standard JMXConnector.CREDENTIALS key.
				String[] credentials = new String[2];
				credentials[0] = this.username;
				credentials[1] = this.password;
				Hashtable<String, Object> jmxenv = new Hashtable<>();
				jmxenv.put(JMXConnector.CREDENTIALS, credentials);
				jmxconnector.connect(jmxenv);

				this.mbserver = jmxconnector.getMBeanServerConnection();
			}
			catch (Exception ex) {
				// After any failure a connector that was already looked up is closed and
				// forgotten, so the next call retries from the start; the original exception is
				// rethrown.
				if (this.jmxconnector != null) {
					try {
						this.jmxconnector.close();
					} catch(Exception ex2) {}
					this.jmxconnector = null;
					this.mbserver = null;
				}
				throw ex;
			}
		}
		return this.mbserver;
	}

	/**
	 * Builds a new proxy for the deployer bean on each call, connecting first if needed.
	 */
	J2EEDeployerMBean getJ2EEDeployer() throws Exception
	{
		return (J2EEDeployerMBean)MBeanProxy.create(
			J2EEDeployerMBean.class, getMBeanServer(), J2EEDeployer.OBJECT_NAME
		);
	}

	/**
	 * The id must already carry its module object name, which initTargetModuleID or
	 * getChildModuleIDs sets.
	 */
	J2EEApplicationMBean getJ2EEApplication(TargetModuleIDImpl id) throws Exception
	{
		return (J2EEApplicationMBean)MBeanProxy.create(
			J2EEApplicationMBean.class, getMBeanServer(), id.getModuleObjectName()
		);
	}

	/**
	 * Release connection to Fensalor server.
	 */
	public void release()
	{
		// Does nothing when already disconnected; close errors are ignored so the fields are reset
		// whatever happens.
		if (this.connected) {
			this.connected = false;
			if (this.jmxconnector != null) {
				try {
					this.jmxconnector.close();
				} catch (Exception ex) {}
			}
			this.jmxconnector	= null;
			this.mbserver		= null;
		}
	}

	/**
	 * Determine whether the connection is live.
	 */
	public boolean isConnected()
	{
		return this.connected;
	}

	/**
	 * Mark the deployment manager to connected state.
	 */
	public void setConnected()
	{
		// Only sets the flag; the connection is still opened lazily by getMBeanServer.
		this.connected = true;
	}

	private void checkState()
	{
		if (!this.connected) {
			throw new IllegalStateException(
				"The deployment manager is not connected to a J2EE server."
			);
		}
	}

	/**
	 * Get all J2EE servers.
	 */
	public Target[] getTargets()
	{
		// Each server becomes a TargetImpl named by the "name" key of its ObjectName; the
		// ObjectName is kept on the target because getAvailableModules reads that bean's
		// DeployedObjects. Any failure surfaces as IllegalStateException carrying only the
		// message.
		checkState();
		List<Target> targets = new ArrayList<Target>();
		try {
			ObjectName servers[] = getJ2EEServers();
			for (ObjectName s : servers) {
				TargetImpl target = new TargetImpl(s.getKeyProperty("name"), "Fensalor Target");
				target.setObjectName(s);
				targets.add(target);
			}
		} catch(Exception ex) {
			throw new java.lang.IllegalStateException(ex.getMessage());
		}
		return targets.toArray(new Target[targets.size()]);
	}

	private ObjectName[] getJ2EEServers() throws Exception
	{
		// A server with no J2EEDomain bean yields an empty target list rather than an error.
		ObjectName domain = getJ2EEDomain();
		if (domain == null)
			return new ObjectName[0];
		else {
			String[] servers;
			// The Servers attribute holds ObjectNames in string form, each parsed back below.
			servers = (String[])getMBeanServer().getAttribute(domain, "Servers");
			ObjectName[] result = new ObjectName[servers.length];
			for (int i = 0; i < servers.length; i++) {
				result[i] = new ObjectName(servers[i]);
			}
			return result;
		}
	}

	private ObjectName getJ2EEDomain() throws Exception
	{
		// Matches a J2EEDomain bean in any JMX domain; when several match, the first from the
		// set's iterator is used, so which one is chosen is not fixed.
		ObjectName query = new ObjectName("*:j2eeType=J2EEDomain,*");
		Set domains = getMBeanServer().queryNames(query, null);
		if (domains.size() > 0)
			return (ObjectName)domains.iterator().next();
		else
			return null;
	}

	/**
	 * Get running modules that are available on the specified server(s).
	 */
	public TargetModuleID[] getRunningModules(ModuleType moduleType, Target[] targetList)
		throws TargetException
	{
		// A null moduleType means every type; each matching module costs one State read, and only
		// modules that read as running are kept.
		checkState();
		List<TargetModuleID> result = new ArrayList<TargetModuleID>();
		try {
			for (Target target: targetList) {
				for (TargetModuleIDImpl id: getAvailableModules((TargetImpl)target)) {
					if (moduleType == null || id.getModuleType().equals(moduleType)) {
						if (isRunningModule(id)) {
							result.add(id);
						}
					}
				}
			}
		} catch(Exception ex) {
			// Wraps any failure as TargetException while keeping the original as its cause.
			TargetException tex = new TargetException(ex.getMessage());
			tex.initCause(ex);
			throw tex;
		}
		return result.toArray(new TargetModuleID[result.size()]);
	}

	/**
	 * Get non-running modules that are available on the specified server(s).
	 */
	public TargetModuleID[] getNonRunningModules(ModuleType moduleType, Target[] targetList)
		throws TargetException
	{
		// Same filtering as getRunningModules, keeping the modules whose State is not 1.
		checkState();
		List<TargetModuleID> result = new ArrayList<TargetModuleID>();
		try {
			for (Target target: targetList) {
				for (TargetModuleIDImpl id: getAvailableModules((TargetImpl)target)) {
					if (moduleType == null || id.getModuleType().equals(moduleType)) {
						if (!isRunningModule(id)) {
							result.add(id);
						}
					}
				}
			}
		} catch(Exception ex) {
			TargetException tex = new TargetException(ex.getMessage());
			tex.initCause(ex);
			throw tex;
		}
		return result.toArray(new TargetModuleID[result.size()]);
	}

	/**
	 * Get all modules that are available on the specified server(s).
	 */
	public TargetModuleID[] getAvailableModules(ModuleType moduleType, Target[] targetList)
		throws TargetException
	{
		// Filters on type only, with no State read, so it makes fewer remote calls than the
		// running and non-running queries.
		checkState();
		List<TargetModuleID> result = new ArrayList<TargetModuleID>();
		try {
			for (Target target: targetList) {
				TargetModuleIDImpl[] moduleIDs = getAvailableModules((TargetImpl)target);
				for (TargetModuleIDImpl id: moduleIDs) {
					if (moduleType == null || id.getModuleType().equals(moduleType)) {
						result.add(id);
					}
				}
			}
		} catch(Exception ex) {
			TargetException tex = new TargetException(ex.getMessage());
			tex.initCause(ex);
			throw tex;
		}
		return result.toArray(new TargetModuleID[result.size()]);
	}

	private boolean isRunningModule(TargetModuleIDImpl moduleID) throws Exception
	{
		// One remote attribute read per module; the value is unboxed, so the attribute must hold
		// an Integer.
		Integer state = (Integer)getMBeanServer().getAttribute(
			moduleID.getModuleObjectName(), "State"
		);
		// state 1 means the module is running
		return (state.intValue() == 1);
	}

	/**
	 * Get all J2EE application modules for the specified server(s)
	 */
	private TargetModuleIDImpl[] getAvailableModules(TargetImpl target) throws Exception
	{
		// Keeps only names whose j2eeType is J2EEApplication; those whose server type maps to no
		// standard ModuleType are dropped too.
		List<TargetModuleIDImpl> result = new ArrayList<TargetModuleIDImpl>();
		String[] modules = (String[])getMBeanServer().getAttribute(
			target.getObjectName(), "DeployedObjects"
		);
		for (int i = 0; i < modules.length; i++) {
			ObjectName moduleName = new ObjectName(modules[i]);
			if (moduleName.getKeyProperty("j2eeType").equals("J2EEApplication")) {
				TargetModuleIDImpl moduleID =
					new TargetModuleIDImpl(moduleName.getKeyProperty("name"));
				moduleID.setTarget(target);
				initTargetModuleID(moduleID, moduleName);
				if (moduleID.getModuleType() != null) {
					result.add(moduleID);
				}
			}
		}
		return result.toArray(new TargetModuleIDImpl[result.size()]);
	}

	/**
	 * Resets the ID from the server's view: object name, no parent, type, and children. Children
	 * are fetched before the type is stored and for every type, because a WAR-type application
	 * takes its URL from its first child.
	 */
	private void initTargetModuleID(TargetModuleIDImpl id, ObjectName name) throws Exception
	{
		id.setModuleObjectName(name);
		id.setParentTargetModuleID(null);
		ModuleType type = getModuleType(name);
		TargetModuleIDImpl[] childList = getChildModuleIDs(id);
		id.setModuleType(type);
		// Only EAR applications expose their children; other types get a null child list.
		if (type == ModuleType.EAR) {
			id.setChildTargetModuleID(childList);
			id.setWebURL(null);
		}
		else {
			id.setChildTargetModuleID(null);
			if (type == ModuleType.WAR) {
				// A WAR-type application is read as holding its web module first, and takes that
				// module's URL; one with no child modules (it failed to start) has none.
				id.setWebURL(childList.length > 0 ? childList[0].getWebURL() : null);
			}
			else {
				id.setWebURL(null);
			}
		}
	}

	/**
	 * Maps the server's own module type enum to the standard one by identity; any other value
	 * gives null, which getAvailableModules uses to drop the module.
	 */
	private ModuleType getModuleType(ObjectName moduleName) throws Exception
	{
		com.fensalor.deploy.runtime.ModuleType moduleType;
		moduleType = (com.fensalor.deploy.runtime.ModuleType)
			getMBeanServer().getAttribute(moduleName, "ModuleType");
		if (moduleType == com.fensalor.deploy.runtime.ModuleType.EAR) {
			return ModuleType.EAR;
		}
		else if (moduleType == com.fensalor.deploy.runtime.ModuleType.EJB) {
			return ModuleType.EJB;
		}
		else if (moduleType == com.fensalor.deploy.runtime.ModuleType.WAR) {
			return ModuleType.WAR;
		}
		else if (moduleType == com.fensalor.deploy.runtime.ModuleType.RAR) {
			return ModuleType.RAR;
		}
		else if (moduleType == com.fensalor.deploy.runtime.ModuleType.CAR) {
			return ModuleType.CAR;
		}
		else {
			return null;
		}
	}

	/**
	 * Get all child modules for the specified parent module ID.
	 */
	private TargetModuleIDImpl[] getChildModuleIDs(TargetModuleIDImpl parentID) throws Exception
	{
		// Each child shares the parent's target and points back to the parent; children get no
		// children of their own, so the tree is at most two levels deep.
		ObjectName parentName = parentID.getModuleObjectName();
		String[] childModules = (String[])getMBeanServer().getAttribute(parentName, "Modules");
		TargetModuleIDImpl[] childIDs = new TargetModuleIDImpl[childModules.length];
		for (int i = 0; i < childModules.length; i++) {
			ObjectName childName = new ObjectName(childModules[i]);
			TargetModuleIDImpl childID
				= new TargetModuleIDImpl(childName.getKeyProperty("name"));
			childID.setTarget(parentID.getTarget());
			childID.setModuleObjectName(childName);
			childID.setParentTargetModuleID(parentID);
			childID.setChildTargetModuleID(null);
			childID.setModuleType(getModuleType(childName));
			// Only children whose j2eeType is WebModule get a URL; all others get null.
			if (childName.getKeyProperty("j2eeType").equals("WebModule")) {
				childID.setWebURL(getWebURLFromWebModule(childName));
			}
			else {
				childID.setWebURL(null);
			}
			childIDs[i] = childID;
		}
		return childIDs;
	}

	private String getWebURLFromWebModule(ObjectName moduleName) throws Exception
	{
		String contextRoot;
		contextRoot = (String)getMBeanServer().getAttribute(moduleName, "RealContextRoot");
		return "http://" + this.host + ":" + this.port + contextRoot;
	}

	/**
	 * Create deployment configuration from deployable object.
	 */
	public DeploymentConfiguration createConfiguration(DeployableObject dObj)
		throws InvalidModuleException
	{
		// Builds the configuration from dObj alone, with no state check or server call.
		return new DeploymentConfigurationImpl(dObj);
	}

	/**
	 * Distribute a J2EE application module to the specified server(s).
	 */
	public ProgressObject distribute(
		Target[] targetList, File moduleArchive, File deploymentPlan
	) {
		// Delegates with a null module type, which the four-argument form does not read.
		return distribute(targetList, null, moduleArchive, deploymentPlan);
	}

	/**
	 * Distribute a J2EE application module to the specified server(s).
	 */
	public ProgressObject distribute(
		Target[] targetList, ModuleType moduleType,
		File moduleArchive, File deploymentPlan
	) {
		// Loads the whole archive into memory; the file length, cast to int, sizes the buffer, and
		// readFully fills it exactly or throws.
		checkState();
		DataInputStream in = null, dep = null;
		try {
			in = new DataInputStream(new FileInputStream(moduleArchive));
			byte[] archive = new byte[(int)moduleArchive.length()];
			in.readFully(archive); in.close();

			byte[] plan = null;
			// The plan is optional here: with no plan file, a null plan is passed on.
			if (deploymentPlan != null) {
				dep = new DataInputStream(new FileInputStream(deploymentPlan));
				plan = new byte[(int)deploymentPlan.length()];
				dep.readFully(plan);
				dep.close();
			}

			// A fresh unused name is chosen, and only the first target is recorded on the ID; an
			// empty target list fails with an index error, wrapped as IllegalStateException.
			String moduleName = createRandomModuleName();
			TargetModuleIDImpl moduleID = new TargetModuleIDImpl(moduleName);
			moduleID.setTarget(targetList[0]);

			// Returns as soon as the worker starts, so deploy errors on the server arrive as a
			// FAILED event, while read errors here are thrown.
			return distributeModule(moduleID, archive, plan);
		}
		catch (Exception ex) {
			IllegalStateException rex = new IllegalStateException(ex.getMessage());
			rex.initCause(ex);
			throw rex;
		}
		finally {
			// Closes the streams again in case an exception came before their inline close.
			if (in != null) {
				try {
					in.close();
				} catch (Exception ex) {}
			}
			if (dep != null) {
				try {
					dep.close();
				} catch(Exception ex) {}
			}
		}
	}

	/**
	 * Distribute a J2EE application module to the specified server(s).
	 */
	public ProgressObject distribute(
		Target[] targetList, InputStream moduleArchive, InputStream deploymentPlan
	) {
		return distribute(targetList, null, moduleArchive, deploymentPlan);
	}

	/**
	 * Distribute a J2EE application module to the specified server(s).
	 */
	public ProgressObject distribute(
		Target[] targetList, ModuleType moduleType,
		InputStream moduleArchive, InputStream deploymentPlan
	) {
		// Reads each stream to its end and closes it, so the caller's streams are closed when this
		// returns.
		checkState();
		DataInputStream in;
		try {
			in = new DataInputStream(moduleArchive);
			byte[] archive = in.readAllBytes();
			in.close();

			byte[] plan = null;
			if (deploymentPlan != null) {
				in = new DataInputStream(deploymentPlan);
				plan = in.readAllBytes();
				in.close();
			}

			String moduleName = createRandomModuleName();
			TargetModuleIDImpl moduleID = new TargetModuleIDImpl(moduleName);
			moduleID.setTarget(targetList[0]);

			return distributeModule(moduleID, archive, plan);
		}
		catch (Exception ex) {
			IllegalStateException rex = new IllegalStateException(ex.getMessage());
			rex.initCause(ex);
			throw rex;
		}
	}

	/**
	 * Shared by all instances; nextInt can be negative, so names such as "app-123" can occur.
	 */
	private static Random prng = new Random();

	private String createRandomModuleName() throws Exception
	{
		String moduleName;
		// Draws names until no J2EEApplication with that name exists; each try costs one
		// queryNames call.
		do {
			moduleName = "app" + prng.nextInt();
		} while(isModuleExists(moduleName));
		return moduleName;
	}

	private boolean isModuleExists(String moduleName) throws Exception
	{
		// The name is inserted into the pattern unquoted, which the "app" plus digits form allows.
		ObjectName query = new ObjectName(
			"*:j2eeType=J2EEApplication,name=" + moduleName + ",*"
		);
		Set result = getMBeanServer().queryNames(query, null);
		return !result.isEmpty();
	}

	/**
	 * Test for redeploy support.
	 */
	public boolean isRedeploySupported()
	{
		return true;
	}

	/**
	 * Redeploy an already deployed module.
	 */
	public ProgressObject redeploy(
		TargetModuleID[] moduleIDList,
		File moduleArchive,
		File deploymentPlan
	) throws UnsupportedOperationException {
		// Exactly one module ID is accepted; any other count throws before a file is read.
		checkState();
		if (moduleIDList.length != 1)
			throw new UnsupportedOperationException();
		DataInputStream in = null, dep = null;
		try {
			in = new DataInputStream(new FileInputStream(moduleArchive));
			byte[] archive = new byte[(int)moduleArchive.length()];
			in.readFully(archive); in.close();

			dep = new DataInputStream(new FileInputStream(deploymentPlan));
			byte[] plan = new byte[(int)deploymentPlan.length()];
			dep.readFully(plan); dep.close();

			// Reuses the existing ID, so the deployer receives the module's current name instead
			// of a random one.
			return distributeModule((TargetModuleIDImpl)moduleIDList[0], archive, plan);
		}
		catch (Exception ex) {
			IllegalStateException rex = new IllegalStateException(ex.getMessage());
			rex.initCause(ex);
			throw rex;
		}
		finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception ex) {}
			}
			if (dep != null) {
				try {
					dep.close();
				} catch(Exception ex) {}
			}
		}
	}

	public ProgressObject redeploy(
		TargetModuleID[] moduleIDList,
		InputStream moduleArchive,
		InputStream deploymentPlan
	) throws UnsupportedOperationException {
		// Same one-ID rule as the file variant; both streams are read fully and closed.
		checkState();
		if (moduleIDList.length != 1)
			throw new UnsupportedOperationException();
		try {
			DataInputStream in = new DataInputStream(moduleArchive);
			byte[] archive = in.readAllBytes();
			in.close();

			in = new DataInputStream(deploymentPlan);
			byte[] plan = in.readAllBytes();
			in.close();

			return distributeModule((TargetModuleIDImpl)moduleIDList[0], archive, plan);
		}
		catch (Exception ex) {
			IllegalStateException rex = new IllegalStateException(ex.getMessage());
			rex.initCause(ex);
			throw rex;
		}
	}

	/**
	 * Worker for one distribute or redeploy; it fills the given module ID from the bean the server
	 * creates.
	 */
	private class DistributeCommand extends Thread
	{
		private TargetModuleIDImpl moduleID;
		private byte[] moduleArchive;
		private byte[] deploymentPlan;
		private ProgressObjectImpl progress;

		DistributeCommand(
			TargetModuleIDImpl moduleID,
			byte[] moduleArchive,
			byte[] deploymentPlan,
			ProgressObjectImpl progress
		) {
			this.moduleID		= moduleID;
			this.moduleArchive	= moduleArchive;
			this.deploymentPlan	= deploymentPlan;
			this.progress		= progress;
		}

		@Override
		public void run()
		{
			// Starts as COMPLETED; any Throwable switches it to FAILED, and the finally block
			// sends exactly one final event either way.
			StateType resultState = StateType.COMPLETED;
			String resultMessage = "Progress completed";
			try {
				progress.setTargetModuleID(moduleID);
				progress.sendMessage("Distributing module " + moduleID.getModuleID());

				ObjectName objName;
				objName = getJ2EEDeployer().deploy(
					moduleID.getModuleID(),
					moduleArchive,
					deploymentPlan,
					null, null,
					"auto",
					null, null, null, null
				);
				// Rebuilds the ID from the returned ObjectName, so type, children and web URL
				// reflect what the server deployed.
				initTargetModuleID(moduleID, objName);
				// The ID is added as a result only when deployment succeeds.
				progress.addResultTargetModuleID(moduleID);
				progress.sendMessage("Module " + moduleID.getModuleID() + " distributed");
			}
			catch (Throwable ex) {
				resultState = StateType.FAILED;
				resultMessage = "Progress failed: " + ex.toString();
			}
			finally {
				progress.sendEvent(resultState, resultMessage);
			}
		}
	}

	private ProgressObject distributeModule(
		TargetModuleIDImpl moduleID, byte[] archiveData, byte[] configData
	) throws Exception
	{
		// The progress object exists before the thread starts, so the caller gets it at once while
		// work continues.
		ProgressObjectImpl progress = new ProgressObjectImpl(CommandType.DISTRIBUTE);
		DistributeCommand command;
		command = new DistributeCommand(moduleID, archiveData, configData, progress);
		command.start();
		return progress;
	}

	/**
	 * Shared loop for start, stop and undeploy. It skips child IDs, since the operations act on
	 * whole applications, and stops early after release or when the progress object reports a
	 * stop. The first exception ends the loop, leaving the remaining IDs unprocessed.
	 */
	private abstract class DeploymentCommand extends Thread
	{
		protected TargetModuleID[] targetModuleIDs;
		protected ProgressObjectImpl progress;

		DeploymentCommand(TargetModuleID[] targetModuleIDs, ProgressObjectImpl progress)
		{
			this.targetModuleIDs = targetModuleIDs;
			this.progress = progress;
		}

		@Override
		public void run()
		{
			StateType resultState = StateType.COMPLETED;
			String resultMessage = "Progress completed";
			try {
				// For the list [appA, a web child of appA, appB], executeCommand runs for appA and
				// appB only.
				for(int i = 0; connected && !progress.isStopped() && i < targetModuleIDs.length; i++) {
					TargetModuleIDImpl id = (TargetModuleIDImpl)targetModuleIDs[i];
					if (id.getParentTargetModuleID() == null) {
						progress.setTargetModuleID(id);
						executeCommand(id);
					}
				}
			}
			catch (Throwable ex) {
				resultState = StateType.FAILED;
				resultMessage = "Progress failed: " + ex.toString();
			}
			finally {
				progress.sendEvent(resultState, resultMessage);
			}
		}

		protected abstract void executeCommand(TargetModuleIDImpl id) throws Exception;
	}

	private class StartCommand extends DeploymentCommand
	{
		public StartCommand(TargetModuleID[] targetModuleIDs, ProgressObjectImpl progress)
		{
			super(targetModuleIDs, progress);
		}

		@Override
		protected void executeCommand(TargetModuleIDImpl id) throws Exception
		{
			progress.sendMessage("Starting module " + id.getModuleID());
			// Acts through the application bean found by the ID's module object name.
			getJ2EEApplication(id).start();
			progress.addResultTargetModuleID(id);
			progress.sendMessage("Module " + id.getModuleID() + " started");
		}
	}

	/**
	 * Start the specified application module(s) on the server(s).
	 */
	public ProgressObject start(TargetModuleID[] moduleIDList)
	{
		checkState();
		// Each command method follows one pattern: a progress object tagged with its CommandType,
		// a new worker thread, and an immediate return.
		ProgressObjectImpl progress = new ProgressObjectImpl(CommandType.START);
		StartCommand command = new StartCommand(moduleIDList, progress);
		command.start();
		return progress;
	}

	private class StopCommand extends DeploymentCommand
	{
		public StopCommand(TargetModuleID[] targetModuleIDs, ProgressObjectImpl progress)
		{
			super(targetModuleIDs, progress);
		}

		@Override
		protected void executeCommand(TargetModuleIDImpl id) throws Exception
		{
			progress.sendMessage("Stopping module " + id.getModuleID());
			// Each module is added as a result only after its stop call returns.
			getJ2EEApplication(id).stop();
			progress.addResultTargetModuleID(id);
			progress.sendMessage("Module " + id.getModuleID() + " stopped");
		}
	}

	/**
	 * Stop the specified application module(s) on the server(s).
	 */
	public ProgressObject stop(TargetModuleID[] moduleIDList)
	{
		checkState();
		ProgressObjectImpl progress = new ProgressObjectImpl(CommandType.STOP);
		StopCommand command = new StopCommand(moduleIDList, progress);
		command.start();
		return progress;
	}

	private class UndeployCommand extends DeploymentCommand
	{
		public UndeployCommand(TargetModuleID[] targetModuleIDs, ProgressObjectImpl progress)
		{
			super(targetModuleIDs, progress);
		}

		@Override
		protected void executeCommand(TargetModuleIDImpl id) throws Exception
		{
			progress.sendMessage("Undeploying module " + id.getModuleID());
			// Undeploys by module name through the deployer rather than through the application
			// bean.
			getJ2EEDeployer().undeploy(id.getModuleID());
			progress.addResultTargetModuleID(id);
			progress.sendMessage("Module " + id.getModuleID() + " undeployed");
		}
	}

	/**
	 * Undeploy the specified application module(s) from the server(s).
	 */
	public ProgressObject undeploy(TargetModuleID[] moduleIDList)
	{
		checkState();
		ProgressObjectImpl progress = new ProgressObjectImpl(CommandType.UNDEPLOY);
		UndeployCommand command = new UndeployCommand(moduleIDList, progress);
		command.start();
		return progress;
	}

	/**
	 * Default locale.
	 */
	public Locale getDefaultLocale()
	{
		// Locale is fixed to US; getCurrentLocale returns the same value.
		return Locale.US;
	}

	/**
	 * Current locale.
	 */
	public Locale getCurrentLocale()
	{
		return Locale.US;
	}

	public void setLocale(Locale locale)
	{
		// Accepts only US and changes nothing, since the current locale is fixed.
		if (!isLocaleSupported(locale)) {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Supported locale List.
	 */
	public Locale[] getSupportedLocales()
	{
		return new Locale[] {Locale.US};
	}

	/**
	 * Test supported locale.
	 */
	public boolean isLocaleSupported(Locale locale)
	{
		return locale.equals(Locale.US);
	}

	public DConfigBeanVersionType getDConfigBeanVersion()
	{
		return this.currentDConfigBeanVersion;
	}

	public boolean isDConfigBeanVersionSupported(DConfigBeanVersionType version)
	{
		// V1_3, V1_3_1 and V1_4 are supported; every other version is refused.
		if (   version == DConfigBeanVersionType.V1_3
			|| version == DConfigBeanVersionType.V1_3_1
			|| version == DConfigBeanVersionType.V1_4) {
			return true;
		}
		else {
			return false;
		}
	}

	public void setDConfigBeanVersion(DConfigBeanVersionType version)
		throws DConfigBeanVersionUnsupportedException
	{
		if (!isDConfigBeanVersionSupported(version)) {
			// A rejected version leaves the current one unchanged.
			throw new DConfigBeanVersionUnsupportedException(version.toString());
		}
		this.currentDConfigBeanVersion = version;
	}
}
