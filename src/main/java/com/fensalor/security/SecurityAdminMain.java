/*
 * Command-line tool that manages users in a local SecurityStore. main always calls init first,
 * which sets the server root, loads the store and creates the everyone and administrators groups
 * in an empty store, then dispatches on the first argument to change, add, remove or list users.
 * Every add, change and remove authenticates an existing user by comparing Password objects,
 * except adding the very first user. Each added user also joins the administrators group. Usage
 * errors exit with -1, success with 0, and other exceptions propagate out of main.
 */
package com.fensalor.security;

import com.fensalor.server.Config;

import java.security.acl.Group;
import java.util.Enumeration;

public class SecurityAdminMain {

    /**
     * Loaded by init; every other method assumes init has already run.
     */
    private SecurityStore store = null;
    /**
     * Looked up once in init and updated in memory as users are added.
     */
    private Group adminGroup = null;

    public static void main(String[] args) throws Exception {
	if(args.length <1){
		System.out.println("args are wrong!");
		System.exit(-1);
	}
	SecurityAdminMain sa = new SecurityAdminMain();
	sa.init(null);
	String func=args[0];
	if(func.equals("-c")){
		if(args.length !=5){
			System.out.println("args are wrong!Usage:");
			System.out.println("SecurityAdminMain -c adminName adminpassword userName newpassword");
			System.exit(-1);
		}
		String sau = args[1];
		String sap = args[2];
		String userName = args[3];
		String newp= args[4];
		sa.changeUser(sau, sap, userName, newp);
	}else if (func.equals("-a")){
		// Three arguments are for a store with no users yet, five when an existing user must
		// authenticate.
		if(args.length !=3 && args.length !=5){
			System.out.println("args are wrong!Usage:");
			System.out.println("if no init use:SecurityAdminMain -a newuserName newpassword");
			System.out.println("if has admin already use: SecurityAdminMain -a adminName adminpassword newuserName newpassword");
			System.exit(-1);
		}
		if(args.length==3){
			String userName = args[1];
			String newp= args[2];
			// Empty admin credentials only work while the store has no users; otherwise they are
			// checked against the store like any other.
			sa.addUser("", "", userName, newp);
		}else{
			String sau = args[1];
			String sap = args[2];
			String userName = args[3];
			String newp= args[4];
			sa.addUser(sau, sap, userName, newp);
		}
	}else	if (func.equals("-r")){
		if(args.length !=4 ){
			System.out.println("args are wrong!Usage:");
			System.out.println("SecurityAdminMain -r adminName adminpassword userName");
			System.exit(-1);
		}
		String sau = args[1];
		String sap = args[2];
		String userName = args[3];
		sa.removeUser(sau,sap, userName);
	}else if (func.equals("-l")){
		sa.listUser();
	}else{
		System.out.println("args are wrong!Usage:SecurityAdminMain -r --delete user");
		System.out.println("args are wrong!Usage:SecurityAdminMain -a --add user");
		System.out.println("args are wrong!Usage:SecurityAdminMain -c --change user password");
		System.out.println("args are wrong!Usage:SecurityAdminMain -l --list user");
		System.exit(-1);
	}
	System.exit(0);
    }
    /**
     * A null domainDir falls back to the com.fensalor.domain.home system property.
     */
    public void init(String domainDir) throws Exception{
	// Initialize the root dir of server.
	String domain_home=domainDir==null?System.getProperty("com.fensalor.domain.home"):domainDir;
	Config.setServerRoot(domain_home);
	store = new SecurityStore();
	store.loadAll();
		

	// Create Everyone and administrators group, if they do not exist.
	if (!store.getGroups().hasMoreElements()) {
	    store.addGroup(Security.EVERYONE);
	    store.addGroup(new GroupImpl(Security.ADMIN_GROUP_NAME));
	}
	adminGroup = store.getGroup(Security.ADMIN_GROUP_NAME);
    }

    public void addUser(String sa,String sap,String userName,String newp) throws Exception{
	// Complexity is checked before authentication, so a weak new password is rejected even when
	// the admin credentials are wrong.
	Security.checkPasswordComplexity(newp);
	Password saPw = new Password(sap);
	Password newPw = new Password(newp);
	User newUser = new User(userName,newPw);
	/*
	 Only when no user exists yet, the first user is added without
	 admin authentication. Every added user joins the administrators Group.
	 */
	if(!store.getUsers().hasMoreElements()){
		store.addUser(newUser);
	} else {
		User admin = store.getUser(sa);
		if(admin==null||!admin.getPassword().equals(saPw))
			throw new Exception("userName or password is wrong!");
		store.addUser(newUser);
	}
	    
	PrincipalImpl user = new PrincipalImpl(userName);
	// Group.addMember returns false for an existing member, so the store is written only when
	// membership actually changed.
	if (adminGroup.addMember(user))
	    store.updateGroup(adminGroup);
	System.out.println("add User Sucessfully!");
    }
 	
    public void removeUser(String sa,String sap,String userName)throws Exception{
	if(!store.getUsers().hasMoreElements()){
		System.out.println("No User to remove!");
	}else{
		     	
		User admin = store.getUser(sa);
		Password saPw = new Password(sap);
		if(admin==null||!admin.getPassword().equals(saPw))
			throw new Exception("userName or password is wrong!");
		store.deleteUser(userName);    
		System.out.println("remove User Sucessfully!");
	}
    }

    public void changeUser(String sa,String sap,String userName,String newp)throws Exception{
	Security.checkPasswordComplexity(newp);
	if(!store.getUsers().hasMoreElements()){
		System.out.println("No User to change!");
	}else{
		User admin = store.getUser(sa);			
		Password saPw = new Password(sap);
		Password newPw = new Password(newp);
		User newUser = new User(userName,newPw);
		if(admin==null||!admin.getPassword().equals(saPw))
			throw new Exception("userName or password is wrong!");
		// Replaces the stored user with a new User built from just the name and the new password.
		store.updateUser(newUser);  
		System.out.println("change User Sucessfully!");
	}     
    }
    public void listUser(){
	Enumeration<User> users = store.getUsers();
	int index=0;
	while (users.hasMoreElements()) {
		// Numbering starts at 1, so index ends equal to the number of users listed.
		System.out.println((++index) + "." + users.nextElement().getUserid());
	    
  	}
	System.out.println();
	System.out.println(index + " User List Sucessfully!");
    }
}
