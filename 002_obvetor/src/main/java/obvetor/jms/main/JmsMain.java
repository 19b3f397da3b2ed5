/*
 * Starts the JMS server: it checks that the JMS classes load, starts logging, validates the
 * configuration, then passes a built argument list to ServerMain.main. exit closes connection
 * pools and the log, optionally waits, and ends the process.
 */
package obvetor.jms.main;

import obvetor.cluster.ClusterConfig;
import obvetor.jdbc.DataSourceMapper;
import obvetor.server.ServerMain;
import obvetor.server.utils.Logger;
import obvetor.tools.WindowsServiceHandler;

public class JmsMain {

		public static void exit(int status){
			DataSourceMapper.closeAll(); // Close connection pools - if opened
			Logger.closeLogger(); // Close log
			if (ServerMain.getSleepBeforeExit()){
                try{
                	Thread.sleep(10000); // Sleep 10 seconds before exit
                }catch(Exception e){}
			}
			System.exit(status);

		}

    public static void main(String[] args) {
			try{
				// A failed load through the system class loader exits with status 1.
				ClassLoader.getSystemClassLoader().loadClass("javax.jms.Message");
			}catch(Exception e){
				System.err.println("JMS classes not found in system classpath");
				System.err.println("Make sure to add jms classes to the classpath");
				exit(1);
			}

			try{
				Logger.startLogging(args,"Jmslog");
			}catch(Exception e){
				e.printStackTrace();
           	try{
            	Thread.sleep(10000); // Sleep 10 seconds before exit
            }catch(Exception ee){}
            // A logging failure exits with status 0 after a 10-second pause, without going through
            // exit.
            System.exit(0);
			}
			WindowsServiceHandler.checkForService(args);

			System.out.println("Blazix JMS Server 1.2");
			System.out.println("Copyright (C) Sample Works, 2001-2002");
			System.out.println("All rights reserved");
			System.out.println();

			// Read initialization file
			JmsConfig config = new JmsConfig(args);
	    if (config.validateIniFile(System.err) == false){
  	    System.err.println("Initialization file errors");
	    	exit(1);
     	}

			//Validate configuration
			if (config.validate() == false){
				System.err.println("Configuration errors");
				exit(1);
			}
			if (config.checkParams(config,new ClusterConfig(args),true) == false)
				exit(1);


		// Example: args {"-x"} gives {"JMS", port, "-x", "-c", "webjms.ini"}.
		String[] serverArgs = new String[4 + args.length];
		serverArgs[0] = "JMS";
		serverArgs[1] = String.valueOf(config.getPort());

		for (int i=0;i < args.length;i++)
			serverArgs[2 + i] = args[i];

		serverArgs[2 + args.length] = "-c";
		serverArgs[3 + args.length] = "webjms.ini";

		ServerMain.main(serverArgs);
	}
}
