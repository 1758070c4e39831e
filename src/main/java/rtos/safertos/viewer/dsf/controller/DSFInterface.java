package rtos.safertos.viewer.dsf.controller;

import java.util.concurrent.ExecutionException;

import org.eclipse.cdt.dsf.debug.service.IFormattedValues;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IMemoryBlockExtension;
import org.eclipse.debug.core.model.IMemoryBlockRetrieval;
import org.eclipse.debug.core.model.IMemoryBlockRetrievalExtension;
import org.eclipse.debug.core.model.MemoryByte;

import rtos.safertos.viewer.dsf.Activator;

/**
 * Wraps DSF expression evaluation and target memory reads for the viewer; callers reach it through
 * getDefault().
 */
public class DSFInterface {

	private static DSFInterface xDSFInterface = null;
	
	public DSFInterface() {
	}

	/**
	 * Singleton implementation
	 * @return The shared instance
	 */
	public static DSFInterface getDefault() {
		// Created on first use; every later call returns that same instance.
		if (xDSFInterface == null) {
			xDSFInterface = new DSFInterface();
		}
		return xDSFInterface;
	}

	/**
	 * Evaluates an expression and decodes the first word of the result as an int.
	 * @param context
	 * @param expression
	 * @return The decoded result of the expression
	 * @throws NumberFormatException if there is no result or it cannot be decoded
	 * @throws ExecutionException
	 */
	public int iEvaluateExpression(IRunControl.IExecutionDMContext context, String expression) throws ExecutionException
	{
		String sResult = "";
		int iValue = 0;

		try {
			sResult = sEvaluateExpression(context, expression);

			if (sResult != null)
			{
				 // Keeps only the text before the first space, so "0x20001000 <xQueue>" becomes
				 // "0x20001000", which decode accepts.
				 sResult = sResult.split(" ")[0];
			}
		}
		catch (ExecutionException e) {
			System.err.println("iEvaluateExpression: " + e.getMessage());
		}
		
		// No context, no session or no value all give null, which is reported as
		// NumberFormatException so callers handle one exception type.
		if (sResult == null)
		{
			throw new NumberFormatException();
		}
		else
		{
			// decode takes "0x", "#", leading-zero octal or decimal, e.g. "0x10" gives 16 and
			// "010" gives 8.
			iValue = Integer.decode(sResult);
		}
		
		return iValue;
	}

	/**
	 * Evaluates an expression and decodes the first word of the result as a long.
	 * @param context
	 * @param expression
	 * @return The decoded result of the expression
	 * @throws NumberFormatException if there is no result or it cannot be decoded
	 */
	public long lEvaluateExpression(IRunControl.IExecutionDMContext context, String expression) throws NumberFormatException
	{
		String sResult = "";
		long lValue = 0;

		try {
			sResult = sEvaluateExpression(context, expression);
			if (sResult != null)
			{
				 sResult = sResult.split(" ")[0];
			}
		}
		catch (ExecutionException e) {
			System.err.println("lEvaluateExpression: " + e.getMessage());
		}
		
		if (sResult == null)
		{
			throw new NumberFormatException();
		}
		else
		{
			// Long is needed for 32 bit addresses with the top bit set: "0x80000000" overflows
			// Integer.decode but gives 2147483648 here.
			lValue = Long.decode(sResult);
		}
		
		return lValue;
	}

	/**
	 * Makes the call to dsf via the GetExpressionValueQuery class in order to get the expected result of a dsf expression. 
	 * @param context
	 * @param expression
	 * @return The result of the query as a string containing integral types, or a hex address with trailing location information with a space, e.g. "0x00000000 <variable_name>"; null if there is no context or no result
	 * @throws ExecutionException
	 */
	public String sEvaluateExpression(IRunControl.IExecutionDMContext context, String expression)
			throws ExecutionException {
		if( context == null ){
		    return null;
		}
		final String sessionId= context.getSessionId();
		// The tracker holds service references, so the finally block disposes it on every return
		// path.
		DsfServicesTracker dsfServicesTracker = new DsfServicesTracker(Activator.getBundleContext(), sessionId);
		try{
	        DsfSession session = DsfSession.getSession(sessionId);
	        if (session == null) {
	        	return null;
	        }

	        /* For CCS sessions ${name} is rewritten to 'name'::, for all others the ${...} parts are removed */
	        if (session.getOwnerId().startsWith("com.ti.ccstudio.debug")) {
	        	// The reluctant match handles each ${...} on its own, e.g. "${file.c}var" becomes
	        	// "'file.c'::var".
	        	expression = expression.replaceAll("(\\$\\{)(.*?)(\\})", "'$2'::");
	        }
	        else {
	        	expression = expression.replaceAll("\\$\\{.*?\\}", "");
	        }	        
	        
	        GetExpressionValueQuery query = new GetExpressionValueQuery(context, expression,  dsfServicesTracker);
	    
	        // The query runs on the session executor; its result is collected below, and any
	        // failure there, including interruption, gives null.
	        session.getExecutor().execute(query);

			try {
				IFormattedValues.FormattedValueDMData data= query.get();
				return data==null?null:data.getFormattedValue();
			} catch (Exception e) {
				return null;
			}
		}  
		finally{
			dsfServicesTracker.dispose();
		}
	}
	

	/**
	 * Reads target memory and formats it as comma separated 32 bit words, e.g. "0x12345678,0x9abcdef0"
	 * @param context
	 * @param lAddress Start address
	 * @param iLength Number of bytes to read
	 * @return The formatted words
	 * @throws ExecutionException if the memory could not be read
	 */
	public String sGetMemory(IRunControl.IExecutionDMContext context, long lAddress, int iLength) throws ExecutionException
	{
		IMemoryBlockRetrieval retrieval = context.getAdapter(IMemoryBlockRetrieval.class);
		MemoryByte bytes[] = null;
		try {
			// The address is passed as a decimal string, e.g. 0x1000 is sent as "4096".
			IMemoryBlockExtension block = ((IMemoryBlockRetrievalExtension)retrieval).getExtendedMemoryBlock(Long.toString(lAddress), context);
			bytes = block.getBytesFromAddress(block.getBigBaseAddress(), iLength);
			block.dispose();
		} catch (DebugException e) {
			throw new ExecutionException(e.getMessage(), e);
		}
		
		String sResult = "";
		if (bytes == null) {
			return sResult;
		}		
		
		// iLength must be a multiple of 4, else bytes[n+3] runs past the end. Bytes are printed in
		// memory order without swapping, so {0x78,0x56,0x34,0x12} gives "0x78563412", 11
		// characters with its comma.
		for (int n = 0; n < bytes.length; n+=4)
		{
			sResult += String.format("0x%02x%02x%02x%02x,", bytes[n+0].getValue(), bytes[n+1].getValue(), bytes[n+2].getValue(), bytes[n+3].getValue());			
		}
		
		// Drops the trailing comma; an empty read stays "".
		if (bytes.length > 0) 
			sResult = sResult.substring(0,sResult.length()-1);
		
		return sResult;
	}
	
}
