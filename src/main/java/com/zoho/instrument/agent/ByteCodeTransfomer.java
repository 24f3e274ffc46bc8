/*
 * Rewrites classes with Javassist as the JVM loads them. transform takes one of two paths. A fixed
 * set of JDK networking classes (socket channel, socket streams, DNS resolution) goes through
 * getByteCode, which adds hand-written wrappers that call the java.net.MI* helpers. Classes listed
 * by BCIXmlParser have each configured method wrapped with calls on a `call` object, chosen by the
 * method's operation string. Both paths keep the original body under the name `name$mi_impl` and
 * give the original name a new body that calls it with `$$`. Any failure is logged and the class
 * loads from its original bytes.
 */
package com.zoho.instrument.agent;

import java.io.ByteArrayInputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.LoaderClassPath;
import javassist.NotFoundException;

public class ByteCodeTransfomer implements ClassFileTransformer {

    private static Logger logger = Logger.getLogger(ByteCodeTransfomer.class.getName());
    /**
     * Maps the XML `operation` attribute to the codes that the switch in transform uses.
     */
    private static Map<String, Integer> map = new HashMap<String, Integer>();
    private final static int COMPLETE_CALL = 0;
    private final static int START_CALL = 1;
    private final static int SET_THREADLOCAL = 2;
    private final static int INSTRUMENT_METHOD = 3;
    private final static int INJECT_CODE = 4;
    /**
     * Keys are the slash-separated names that transform receives, and values are the dotted names
     * that ClassPool.get needs. Membership in this map sends a class down the fixed JDK path.
     */
    private static Map<String, String> slashVsDotClassName = new HashMap<String, String>();
    /**
     * For the socket stream classes, this holds the method to wrap, the field that holds the
     * Socket, and the parameter types that select the overload.
     */
    private static Map<String, KeyValuePair> classNameVsValuePair = new HashMap<>();
    /**
     * Puts subclasses before their superclasses, so each generated catch for a subtype comes
     * before a catch for its supertype. Unrelated types compare equal, and the stable sort in
     * Collections.sort keeps their order.
     */
    private static Comparator<CtClass> comparator;


    static {
        map.put("start", START_CALL);
        map.put("complete", COMPLETE_CALL);
        map.put("continue", SET_THREADLOCAL);
        map.put("instrument_method", INSTRUMENT_METHOD);
        map.put("inject_code", INJECT_CODE);

        slashVsDotClassName.put("sun/nio/ch/SocketChannelImpl", "sun.nio.ch.SocketChannelImpl");
        slashVsDotClassName.put("java/net/InetAddress", "java.net.InetAddress");
        slashVsDotClassName.put("java/net/InetAddress$PlatformResolver", "java.net.InetAddress$PlatformResolver");
        slashVsDotClassName.put("java/net/SocketInputStream", "java.net.SocketInputStream");
        slashVsDotClassName.put("java/net/SocketOutputStream", "java.net.SocketOutputStream");
        slashVsDotClassName.put("java/net/Socket$SocketInputStream", "java.net.Socket$SocketInputStream");
        slashVsDotClassName.put("java/net/Socket$SocketOutputStream", "java.net.Socket$SocketOutputStream");

        classNameVsValuePair.put("java/net/Socket$SocketOutputStream", new KeyValuePair("write", "parent", new String[]
                {"byte[]", "int", "int"}));
        classNameVsValuePair.put("java/net/Socket$SocketInputStream", new KeyValuePair("read", "parent", new String[]
                {"byte[]", "int", "int"}));
        classNameVsValuePair.put("java/net/SocketOutputStream", new KeyValuePair("socketWrite", "socket",
                new String[]{"byte[]", "int", "int"}));
        classNameVsValuePair.put("java/net/SocketInputStream", new KeyValuePair("read", "socket",
                new String[]{"byte[]", "int", "int", "int"}));

        comparator = new Comparator<CtClass>() {
            @Override
            public int compare(CtClass o1, CtClass o2) {
                if(o1.subclassOf(o2)) {
                    return -1;
                } else if(o2.subclassOf(o1)) {
                    return 1;
                } else {
                    return 0;
                }
            }
        };
    }


    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException
    {
        byte byteCode[] = classfileBuffer;
        try{
            // The JVM may pass a null name, and then there is nothing to look up.
            if(className == null){
                return classfileBuffer;
            }
            // The fixed JDK classes are checked before the XML configuration and never reach it.
            if(slashVsDotClassName.containsKey(className)) {
                return getByteCode(className, slashVsDotClassName.get(className), classfileBuffer);
            }
            if(!(BCIXmlParser.isClassToBeInstrumented(className))) {
                return classfileBuffer;
            }

            ClassPool classPool = ClassPool.getDefault();
            // Parsing the incoming buffer means the class definition being loaded is the one that
            // gets modified.
            CtClass ctClass = classPool.makeClass(new ByteArrayInputStream(classfileBuffer), false);

            // make classes of the defining loader and all its parents visible to the pool
            ClassLoader currentClassLoader = loader;
            while(currentClassLoader != null)
            {
                classPool.appendClassPath(new LoaderClassPath(currentClassLoader));
                currentClassLoader = currentClassLoader.getParent();
            }

            // These imports let the generated source, and the class names from the XML, use
            // unqualified names from these packages.
            classPool.importPackage("com.zoho.instrument.agent");
            classPool.importPackage("com.zoho.instrument");

            ClassConfig cf = BCIXmlParser.getClassConfiguration(className);
            importClassPackages(classPool, cf.getImportList());
            List<ClassConfig.Method> list = cf.getMethodList();

            // Keeps the `call` field to one per class, even when several methods use the `start`
            // operation.
            boolean callFieldAdded = false;

            for(ClassConfig.Method meth : list)
            {
                String txt;
                // An operation string that is not in the map gives null. Unboxing it in the switch
                // then throws NullPointerException, which the outer catch turns into returning the
                // original bytes.
                Integer operation = map.get(meth.getOperation());
                String[] params = meth.getParams();

                CtMethod ctMethod = params == null ? ctClass.getDeclaredMethod(meth.getMethodName(), null):
                        ctClass.getDeclaredMethod(meth.getMethodName(), classPool.get(params));
                String newMethodName = ctMethod.getName() + "$mi_impl";

                // The declared exceptions are read before the method is renamed so that the
                // wrapper can rethrow the same types.
                CtClass[] exceptions = ctMethod.getExceptionTypes();
                // The copy is taken before the rename, so it keeps the public name. The renamed
                // original keeps the real body, and the copy gets the generated body at setBody
                // below.
                CtMethod newCtMethod = CtNewMethod.copy(ctMethod, meth.getMethodName(), ctClass, null);
                ctMethod.setName(newMethodName);

                String returnType = ctMethod.getReturnType().getName();
                // For an int method this gives `{int returnObj;`, for a String method
                // `{java.lang.String returnObj=null;`, and for void just `{`.
                txt = returnType.equals("void") ? "{" : "{" + returnType + " returnObj"+
                        (!ctMethod.getReturnType().isPrimitive()? "=null" : "") + ";";

                // Setters for the exception path go inside every catch, ahead of call.complete(e).
                String catchStatement = getCatchStatement(exceptions, getSetterStatement(meth.getSettersAtMethodException()));
                String settersAtMethodExit = getSetterStatement(meth.getSettersAtMethodExit());
                String settersAtMethodEntry = getSetterStatement(meth.getSettersAtMethodEntry());

                switch (operation)
                {
                    // The call is stored in an instance field, so later `complete` or `continue`
                    // methods on the same object use it. For a void method foo with no setters and
                    // no declared exceptions the result is `{this.call=new
                    // C();call.setMethodEntryType(...MULTI);call.start();call.setMethodEntry();try{foo$mi_impl($$);call.setMethodExit();}catch(java.lang.RuntimeException
                    // e){call.complete(e);throw e;}}`.
                    case START_CALL :{
                        if(!callFieldAdded){
                            ctClass.addField(CtField.make("private " + cf.getCallClassName() + " call;", ctClass));
                            callFieldAdded = true;
                        }
                        txt = txt + "this.call=new " + cf.getCallClassName()+"();";
                        txt = txt  + "call.setMethodEntryType(com.zoho.instrument.Call.METHOD_ENTRY.MULTI);" + settersAtMethodEntry + "call.start();";
                        txt = txt  + "call.setMethodEntry();try{";
                        txt = returnType.equals("void") ? txt : txt + "returnObj=";
                        txt = txt + newMethodName + "($$);" + settersAtMethodExit + "call.setMethodExit();" + "}" + catchStatement;
                        break;
                    }
                    // This branch uses the `call` field without adding it. A `start` method must
                    // come earlier in the same class's list, or the body fails to compile and the
                    // whole class keeps its original bytes. The exit setters and call.complete()
                    // follow the catch, so they run only on a normal return.
                    case COMPLETE_CALL : {
                        txt = txt + "try{";
                        txt = txt + settersAtMethodEntry;
                        txt = txt + "call.setMethodEntry();";
                        txt = returnType.equals("void") ? txt : txt + "returnObj=";
                        txt = txt + newMethodName + "($$);}"+catchStatement + settersAtMethodExit + "call.setMethodExit();" + "call.complete();";
                        break;
                    }
                    // Like `complete`, except that exit handling stays inside the try and the call
                    // is left open for a later method.
                    case SET_THREADLOCAL : {
                        txt = txt + "try{";
                        txt = txt + settersAtMethodEntry;

                        txt = txt + "call.setMethodEntry();";
                        txt = returnType.equals("void") ? txt : txt + "returnObj=";
                        txt = txt + newMethodName + "($$);" + settersAtMethodExit + "call.setMethodExit();" + "}" + catchStatement;
                        break;
                    }
                    // Uses a local call that starts and completes within this single invocation.
                    // The catch rethrows, so complete() with no arguments runs only on a normal
                    // return.
                    case INSTRUMENT_METHOD: {
                            txt = txt + cf.getCallClassName() + " call=new " + cf.getCallClassName() + "();";
                            txt = txt + "call.setMethodEntryType(com.zoho.instrument.Call.METHOD_ENTRY.SINGLE);" + settersAtMethodEntry + "call.start();" + "try{";
                            txt = returnType.equals("void") ? txt : txt + "returnObj=";
                            txt = txt + newMethodName + "($$);" + settersAtMethodExit + "}" + catchStatement + "call.complete();";
                            break;
                    }
                    // The XML code replaces the body entirely, with single quotes turned into
                    // double quotes. Setting returnType to void means only `}` is appended, so
                    // code for a non-void method must contain its own return.
                    case INJECT_CODE : {
                        if(meth.getCode() == null)
                        {
                            throw new Exception("Inject Code is missing in xml");
                        }
                        txt = "{" + meth.getCode().replace("'", "\"");
                        returnType = "void";
                        break;
                    }
                }
                txt = returnType.equals("void") ? txt + "}" : txt + "return returnObj;}";
                logger.info("Modified code for class " + className + " and method " + ctMethod.getName() + " is " + txt+". Call Field Added:"+callFieldAdded);

                // If compiling a body fails, the exception leaves the loop and toBytecode is never
                // reached, so none of the class's methods are changed.
                newCtMethod.setBody(txt);
                ctClass.addMethod(newCtMethod);
            }
            byteCode = ctClass.toBytecode();
        }
        catch (Exception e){
            // In every failure case byteCode still holds classfileBuffer, so the class loads
            // unmodified.
            logger.log(Level.SEVERE,"Exception while instrumenting class:"+className+" hence returning the original byte code",e);
        }
        return byteCode;
    }

    private void importClassPackages(ClassPool pool, String[] importList)
    {
        if(importList!=null)
        {
            for(String importpackage : importList){
                pool.importPackage(importpackage);
            }
        }
    }

    /**
     * Turns each setter into a statement on `call`, e.g. `setUrl('x')` becomes
     * `call.setUrl("x");`. The quote swap lets XML attributes hold Java string literals. A null
     * array yields an empty string.
     */
    private String getSetterStatement(String[] setters)
    {
        if(setters == null){
            return "";
        }

        StringBuilder builder = new StringBuilder();
        for(String set : setters)
        {
            builder.append("call." + set.replace("'", "\"") + ";");
        }
        return builder.toString();
    }

    /**
     * With no declared exceptions, only RuntimeException is caught. Otherwise the declared types
     * plus RuntimeException are sorted subtype-first, and each gets a catch that runs the setters,
     * completes the call with the exception and rethrows it.
     */
    private static String getCatchStatement(CtClass[] exceptions, String setterStatement) throws NotFoundException
    {
        if(exceptions.length == 0)
        {
            return "catch(java.lang.RuntimeException e){" + setterStatement + "call.complete(e);throw e;}" ;
        }

        String catchStatement = "";
        List<CtClass> list = new ArrayList<CtClass>();
        for(int i=0; i< exceptions.length ; i++)
        {
            if(!exceptions[i].getName().equals("java.lang.RuntimeException"))
            {
                list.add(exceptions[i]);
            }
        }
        // RuntimeException is removed above and added once here, so it appears exactly once even
        // when the method declares it.
        list.add(ClassPool.getDefault().get("java.lang.RuntimeException"));
        Collections.sort(list, comparator);
        // When the list length matches the array, as when RuntimeException was declared, the array
        // is reused; otherwise toArray allocates one of the list's size. Example: declared
        // IOException gives [IOException, RuntimeException].
        exceptions = list.toArray(exceptions);
        for(int i=0; i< exceptions.length ; i++)
        {
           catchStatement = catchStatement + "catch(" + exceptions[i].getName() + " e){"+ setterStatement + "call.complete(e);throw e;}" ;
        }
        return catchStatement;
    }

    /**
     * Each branch loads the JDK class from the default pool by its dotted name, not from arr; arr
     * is only returned as the fallback. defrost lets a class that an earlier toBytecode froze be
     * changed again.
     */
    private static byte[] getByteCode(String className, String dotClassName, byte[] arr) throws Exception {
        try
        {
            ClassPool classPool = ClassPool.getDefault();
            if(className.equals("sun/nio/ch/SocketChannelImpl"))
            {
                String k = slashVsDotClassName.get("sun/nio/ch/SocketChannelImpl");
                CtClass sp = classPool.get(k);
                sp.defrost();
                // Caches per channel whether the remote address is of interest: null until the
                // first read or write, then reused for later calls.
                CtField privateField = CtField.make("private Boolean isReqIp=null;", sp);
                sp.addField(privateField);
                List<String> methNames = new ArrayList<String>();
                methNames.add("read");
                methNames.add("write");

                // Wraps two overloads each of read and write, four methods in all. The returned
                // byte count is reported as RX for read and TX for write.
                for(String methName : methNames)
                {
                    StringBuilder txt = new StringBuilder();
                    txt.append("java.net.InetSocketAddress addr = (java.net.InetSocketAddress)getRemoteAddress(); ");
                    txt.append(" if(isReqIp==null) {   isReqIp= java.net.MIIOAnalytics.isRequiredIp(addr.getAddress());  }  ");
                    txt.append(" if(isReqIp.booleanValue()) {  java.net.MIIOAnalytics.add" + (methName.equals("read") ? "RX" : "TX") +
                            "(addr.getAddress(),addr.getPort(),returnObj);  } ");
                    txt.append("return returnObj;");
                    // With no prefix, the new body is `{ int returnObj = read$mi_impl($$); ...;
                    // return returnObj;}`, given that read returns int.
                    getByteCodeForMethod(classPool, sp, methName, new String[]{"java.nio.ByteBuffer"}, txt.toString());
                    getByteCodeForMethod(classPool, sp, methName, new String[]{"java.nio.ByteBuffer[]", "int", "int"}, txt.toString());
                }
                return sp.toBytecode();
            }
            else if(className.equals("java/net/InetAddress"))
            {
                String k = slashVsDotClassName.get("java/net/InetAddress");
                CtClass inetAddressClass = classPool.get(k);
                inetAddressClass.defrost();

                String methName = "getHostFromNameService";
                StringBuilder bTxt = new StringBuilder("{  java.net.MICallManager cr = java.net.MIClassHolder.getCallManager();");
                // The prefix ends in `try`, and getByteCodeForMethod adds `{ T returnObj =
                // m$mi_impl($$);`. The suffix then closes the try, adds a catch that completes the
                // DNS call with the exception, and closes the outer brace that the prefix opened.
                bTxt.append("java.net.MICallInterface call = cr.createAndStartDNSCall($1.getAddress()); try ");
                StringBuilder txt = new StringBuilder(" cr.completeCall();      return returnObj;" +
                        "    } catch(java.net.UnknownHostException e){ cr.completeCall(e); throw e; } ");
                getByteCodeForMethod(classPool, inetAddressClass, methName, new String[]{"java.net.InetAddress",
                        "boolean"}, bTxt.toString(), txt.toString());

                String methName1 = "getAddressesFromNameService";
                bTxt = new StringBuilder("{    java.net.MICallManager cr = java.net.MIClassHolder.getCallManager();");
                bTxt.append("java.net.MICallInterface call = cr.createAndStartDNSCall($1); try  ");
                txt = new StringBuilder(" cr.completeCall();return returnObj ;} catch(java.net.UnknownHostException e)" +
                        "{ cr.completeCall(e); throw e; }");
                getByteCodeForMethod(classPool, inetAddressClass, methName1, new String[]{"java.lang.String",
                        "java.net.InetAddress"}, bTxt.toString(), txt.toString());
                return inetAddressClass.toBytecode();
            }

            else if(className.equals("java/net/InetAddress$PlatformResolver")) {
                String k = slashVsDotClassName.get("java/net/InetAddress$PlatformResolver");
                CtClass platformResolver = classPool.get(k);
                platformResolver.defrost();

                // Same try-wrapped DNS call pattern as for InetAddress, applied to both
                // lookupByName and lookupByAddress.
                String bTxt = "{ java.net.MICallManager cr = java.net.MIClassHolder.getCallManager();" +
                "java.net.MICallInterface call = cr.createAndStartDNSCall($1); try ";
                String txt = " cr.completeCall(); return returnObj; } catch(java.net.UnknownHostException e) { cr.completeCall(e); throw e; }";
                getByteCodeForMethod(classPool, platformResolver, "lookupByName", new String[]{"java.lang.String",
                "java.net.spi.InetAddressResolver$LookupPolicy"}, bTxt, txt);

                bTxt = "{ java.net.MICallManager cr = java.net.MIClassHolder.getCallManager();" +
                        "java.net.MICallInterface call = cr.createAndStartDNSCall($1); try ";
                txt = " cr.completeCall(); return returnObj; } catch(java.net.UnknownHostException e) { cr.completeCall(e); throw e; }";
                getByteCodeForMethod(classPool, platformResolver, "lookupByAddress", new String[]{"byte[]"}, bTxt, txt);
                return platformResolver.toBytecode();

            }

            else if(className.equals("java/net/SocketInputStream") || className.equals("java/net/Socket$SocketInputStream"))
            {
                String k = slashVsDotClassName.get(className);
                CtClass sp = classPool.get(k);
                sp.defrost();

                CtField privateField = CtField.make("private Boolean isReqIp=null;", sp);
                sp.addField(privateField);
                // The pair names the Socket-holding field (`socket` or `parent`), whose address
                // and port are read on every call.
                KeyValuePair pair = classNameVsValuePair.get(className);

                String methName = pair.getMethodName();
                StringBuilder txt = new StringBuilder();
                CtField field = sp.getField(pair.getFieldName());
                txt.append("java.net.InetAddress addr =  " + field.getName() + ".getInetAddress();");
                txt.append("int port = " + field.getName()+ ".getPort();");
                txt.append(" if(isReqIp==null) {   isReqIp= java.net.MIIOAnalytics.isRequiredIp(addr);  }  ");
                // returnObj is the wrapped read's return value, reported as received bytes.
                txt.append(" if(isReqIp.booleanValue()) {  java.net.MIIOAnalytics.addRX(addr,port,returnObj);  } ");
                txt.append("return returnObj;");

                getByteCodeForMethod(classPool, sp, methName, pair.getArguements(), txt.toString());
                return sp.toBytecode();
            }

           else if(className.equals("java/net/SocketOutputStream") || className.equals("java/net/Socket$SocketOutputStream"))
            {
                String k = slashVsDotClassName.get(className);
                CtClass sp = classPool.get(k);
                sp.defrost();

                CtField privateField = CtField.make("private Boolean isReqIp=null;", sp);
                sp.addField(privateField);

                KeyValuePair pair = classNameVsValuePair.get(className);
                String methName = pair.getMethodName();
                StringBuilder txt = new StringBuilder();
                CtField field = sp.getField(pair.getFieldName());
                txt.append("java.net.InetAddress addr =  " + field.getName() + ".getInetAddress();");
                txt.append("int port = " + field.getName()+ ".getPort();");
                txt.append(" if(isReqIp==null) {   isReqIp= java.net.MIIOAnalytics.isRequiredIp(addr);  }  ");
                // $3 is the length argument of write(byte[], int off, int len)
                txt.append(" int len1 = $3; ");
                txt.append(" if(isReqIp.booleanValue()) {  java.net.MIIOAnalytics.addTX(addr,port,len1);  } ");
                // The wrapper code goes after the call to the renamed method, so the TX report
                // runs only when the write returns normally.
                getByteCodeForMethod(classPool, sp, methName, pair.getArguements(), "", txt.toString());
                return sp.toBytecode();
            }

            else {
                // Names outside the handled set come back unchanged.
                return arr;
            }
        }
        catch (Error e){
           logger.log(Level.SEVERE, "Exception during construction of " + className + " Class", e);
           return arr;
        }
    }

    /**
     * Same as the six-argument form, with no prefix before the wrapped call.
     */
    private static CtClass getByteCodeForMethod(ClassPool classPool, CtClass sp, String methName, String[] args, String txt) throws Exception
    {
        return getByteCodeForMethod(classPool, sp, methName, args, "", txt);
    }

    /**
     * Unlike transform, the copy is renamed to `$mi_impl` and keeps the original body, while the
     * original method takes the new body; the result is the same. That body is bTxt + `{ ` + the
     * call that stores returnObj + txt + `}`, and for void methods the call is bare with no
     * returnObj.
     */
    private static CtClass getByteCodeForMethod(ClassPool classPool, CtClass sp, String methName, String[] args, String bTxt, String txt) throws Exception
    {
        CtMethod oldMeth = sp.getDeclaredMethod(methName, classPool.get(args));
        String newMethodName = oldMeth.getName() + "$mi_impl";
        CtMethod newMeth = CtNewMethod.copy(oldMeth, oldMeth.getName(), sp, null);
        newMeth.setName(newMethodName);
        sp.addMethod(newMeth);
        String returnType = oldMeth.getReturnType().getName();
        String returnString = returnType.equals("void") ? " " + newMethodName + "($$); " : "" + newMeth.getReturnType().getName() + " returnObj = " + newMethodName + "($$); ";
        oldMeth.setBody(bTxt + "{ " + returnString + txt + "}");
        return sp;
    }

    /**
     * Describes, for one socket stream class, the method to wrap, the field holding its Socket,
     * and the method's parameter types.
     */
    static class KeyValuePair {

        private String methodName;
        private String fieldName;
        private String[] args;

        public KeyValuePair(String methodName, String fieldName, String[] args) {
            this.methodName = methodName;
            this.fieldName = fieldName;
            this.args = args;
        }

        public String getMethodName() {
            return methodName;
        }

        public String getFieldName() {
            return fieldName;
        }

        public String[] getArguements() {
            return args;
        }
    }
}
