/*
 * Runs one named activity on a remote active object and returns its decoded result; the Quartz job
 * and the task executor in this package both use it. Descriptor holds the target link, the
 * activity name and the arguments, and can write itself out as XML. call opens a session through
 * the link and logs in when credentials are given. It then marshals the arguments into a stream,
 * runs the activity and unmarshals whatever it returns. Once connecting and fetching the current
 * active object succeed, the session is closed however the run ends.
 */
package com.ixnovia.repository.impl.scheduler.quartz;

import com.ixnovia.active.Active;
import com.ixnovia.active.ActiveSession;
import com.ixnovia.active.ActiveSessionLink;
import com.ixnovia.active.ExecutableActivity;
import com.ixnovia.marshalling.AbstractMarshalledObject;
import com.ixnovia.marshalling.InstanceTable;
import com.ixnovia.marshalling.Marshalled;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.UnmarshallFactory;
import com.ixnovia.marshalling.objects.impl.BeanMarshallerImpl;
import com.ixnovia.security.SecuritySession;
import com.ixnovia.security.UserCredentials;
import com.ixnovia.util.Log;

import java.io.InputStream;
import java.io.Serializable;

import org.w3c.dom.Element;

public class ActivityCaller
{
    /**
     * Bundles everything needed to invoke an activity later, so it can be stored with a scheduled
     * job or a task and rebuilt through its Factory.
     */
    public static class Descriptor extends AbstractMarshalledObject implements Serializable
    {
        private ActiveSessionLink link;
        private String activity;
        private Object args;

        public Descriptor()
        {
        }

        public Descriptor(ActiveSessionLink link,String activity,Object args)
        {
            this.link=link;
            this.activity=activity;
            this.args=args;
        }

        public ActiveSessionLink getLink()
        {
            return link;
        }

        public String getActivity()
        {
            return activity;
        }

        public void setLink(ActiveSessionLink link)
        {
            this.link = link;
        }

        public void setActivity(String activity)
        {
            this.activity = activity;
        }

        public Object getArguments()
        {
            return args;
        }

        public void setArguments(Object args)
        {
            this.args=args;
        }

        /**
         * Writes three child elements in a fixed order: link, activity name, arguments. A link or
         * arguments object that implements Marshalled writes itself; anything else, including
         * null, goes through the bean marshaller with the same instance table.
         */
        protected void marshallContent(Element parent,InstanceTable table) throws MarshallingException
        {
            if(link instanceof Marshalled)
                parent.appendChild(
                    ((Marshalled)link).marshall(parent.getOwnerDocument(),table)
                );
            else
            {
                parent.appendChild(
                    new BeanMarshallerImpl(link).
                        marshall(parent.getOwnerDocument(),table)
                );
            }
            parent.appendChild(
                new BeanMarshallerImpl(activity).
                    marshall(parent.getOwnerDocument(),table)
            );
            if(args instanceof Marshalled)
                parent.appendChild(
                    ((Marshalled)args).marshall(parent.getOwnerDocument(),table)
                );
            else
            {
                parent.appendChild(
                    new BeanMarshallerImpl(args).
                        marshall(parent.getOwnerDocument(),table)
                );
            }
        }

        public Class getObjectFactoryClass()
        {
            return Factory.class;
        }

        /**
         * Gives the unmarshalling side the concrete class name to instantiate when it reads a
         * Descriptor back.
         */
        public static class Factory extends AbstractMarshalledObject.Factory
        {
            public String getDefaultClass()
            {
                return Descriptor.class.getName();
            }
        }
    }

    public Object call(Descriptor desc,UserCredentials uc) throws Exception
    {
        ActiveSessionLink link=desc.getLink();
        String activity=desc.getActivity();
        // Connecting and fetching the current active object happen before the try, so if either
        // fails there is no session to close and the finally block is not reached.
        ActiveSession session=link.connect(null);
        Active active=session.getCurrent();
        try
        {
            // Login is attempted only when the session supports security and credentials were
            // supplied; with null credentials the activity runs on the session as connected.
            if(session instanceof SecuritySession && uc!=null)
            {
                ((SecuritySession)session).login(uc);
            }
            // The cast throws ClassCastException if the named activity is not an
            // ExecutableActivity.
            ExecutableActivity act=
                (ExecutableActivity)active.getActivity(activity);
            Object args=desc.getArguments();
            // Null arguments become a null stream rather than a marshalled empty object.
            InputStream args_is=args==null ? null :
                MarshallingUtils.createMarshallStream(args);
            Log.deb("Activity "+activity+" started...");
            InputStream ret_is=act.execute(active,args_is);
            Log.deb("Activity "+activity+" finished");
            // An activity that produces no output returns null, which is passed straight back
            // instead of being unmarshalled.
            if(ret_is==null)
                return null;
            return UnmarshallFactory.newInstance().unmarshall(ret_is);
        }
        finally
        {
            // Runs even when login, execution or unmarshalling throws, so a failed run still
            // closes its session.
            active.getSession().close();
        }
    }
}
