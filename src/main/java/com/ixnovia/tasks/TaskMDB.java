/*
 * Message-driven bean that runs asynchronous tasks received over JMS. It reads a TaskDescription
 * from an ObjectMessage and instantiates the executor class. Then it creates either a persistent
 * task through a new TaskControllerStub or an in-memory DummyTask, attaches it, runs the executor
 * and stores a non-null result as task data. The repository controller stays attached for the
 * whole message and is detached in a finally block.
 */
package com.ixnovia.tasks;

import com.ixnovia.repository.RepositoryController;
import com.ixnovia.security.UserCredentials;
import com.ixnovia.util.Log;

import javax.ejb.EJBException;
import javax.ejb.MessageDrivenBean;
import javax.ejb.MessageDrivenContext;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;

public class TaskMDB implements MessageDrivenBean, MessageListener {

    private MessageDrivenContext ctx;

    public void ejbRemove() {
    }

    public void ejbCreate() {
    }

    public void setMessageDrivenContext(MessageDrivenContext ctx) {
        this.ctx = ctx;
    }

    public void onMessage(Message inMessage) {
        // Other message types are rejected before the repository is attached, so no detach is
        // needed on that path.
        if (!(inMessage instanceof ObjectMessage))
            throw new EJBException("Invalid message.");
        RepositoryController.attach();
        ObjectMessage om = (ObjectMessage) inMessage;

        try {
            TaskDescription td = (TaskDescription)om.getObject();
            Class execClass = td.getExecutorClass();
            Object idata = td.getInitialData();
            String descr = td.getDescription();
            UserCredentials uc = td.getCredentials();
            
            // The executor class needs an accessible no-argument constructor and must implement
            // Executor, or the cast fails.
            Executor exec = (Executor) execClass.newInstance();

            // A new stub per message means a fresh JNDI lookup and facade creation each time.
            TaskController tc = new TaskControllerStub();
            Task task;
            
            if(td.isPersistent())
            	task = tc.createTask(descr,idata,uc);
            else
            	task = new DummyTask(descr, idata);
            task.attach();
            
            try {
                Log.deb("Asynchrounous task (" + descr + ") started.");
                Object result = exec.execute(task, uc, idata);
                if(result != null) task.setData(result);
            } finally {
                task.finish();
                task.detach();
            }
            
            Log.deb("Asynchrounous task (" + descr + ") finished.");
        } catch (Exception e) {
        	// Any failure, including one from the executor, is logged and rethrown wrapped in
        	// EJBException.
        	Log.err(e);
            throw new EJBException(e);
        } finally {
            RepositoryController.detach();
        }
    }

}
