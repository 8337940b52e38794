package ice.debug;

import java.io.CharArrayWriter;
import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Class, intended as fasade for all debug-goals.
 * Flags are read from the ice.debug.* system properties.
 */
public class Debug extends RuntimeException
{
	/**
	 * Declared first because the static block prints through it and static initializers run in
	 * textual order. Standard error on '/' separator systems, standard output otherwise or when
	 * the property is denied.
	 */
	private final static PrintStream ps=likePosix()?System.err:System.out;
	/**
	 * This flag also turns on trace, ex and chk; the last three flags follow only their own
	 * properties.
	 */
	public final static boolean all=debugProperty("ice.debug.debug");
	public final static boolean trace=all || debugProperty("ice.debug.trace");
	public final static boolean ex=all || debugProperty("ice.debug.exception");
	public final static boolean chk=all || debugProperty("ice.debug.check");
	public final static boolean use_base_as_location=debugProperty("ice.debug.use_base_as_location");
	public final static boolean verbose_toString=debugProperty("ice.debug.verbose_toString");
	public final static boolean ignore_window_decoration=debugProperty("ice.debug.ignore_window_decoration");
	
	static
	{
		if(trace) ps.println("JVM: "+sysProperty("java.version")+", "+sysProperty("java.vendor")+", "+sysProperty("os.name")+", "+sysProperty("os.version"));
	}
	
	private static boolean likePosix()
	{
		boolean ret=false;
		try
		{
			ret="/".equals(System.getProperty("file.separator"));
		}
		catch(SecurityException ignorable)
		{
			//Fall through...
		}
		return ret;
	}
	
	private static String sysProperty(String p)
	{
		try
		{
			return System.getProperty(p);
		}
		catch(RuntimeException ignorable)
		{
			// Covers SecurityException when property access is denied, so class initialization
			// never fails.
			return null;
		}
	}
	
	private static boolean debugProperty(String p)
	{
		String s=sysProperty(p);
		if(s!=null)
		{
			// Exact, case-sensitive match; any other value, or none, leaves the flag off.
			if(s.equals("on") || s.equals("yes") || s.equals("true")) return true;
		}
		return false;
	}

	private Debug(String msg){super(msg);}
	
	private static char[] getStackPrintout(RuntimeException e)
	{
		CharArrayWriter caw=new CharArrayWriter();
		PrintWriter pw=new PrintWriter(caw);
		e.printStackTrace(pw);
		pw.flush();
		return caw.toCharArray();
	}
	
	/**
	 * Finds the method name and the bracketed source position in one stack trace line.
	 * On success POSITIONS is set to {method begin, opening bracket, opening bracket+1, closing bracket}
	 * and method returns 'true'.
	 * In case of internal error POSITIONS is not corrupted and method returns 'false'.
	 */
	private static boolean getMethodAndSourcePositions(char[] taken,int textBeg,int textEnd,int[] positions)
	{
		while(textBeg!=textEnd && taken[textEnd-1]<=32) textEnd--;
		// Trailing whitespace, line break included, is trimmed first; a frame line must end with
		// ')'.
		if(textBeg==textEnd || taken[textEnd-1]!=')') return false;
		int bracketClosingB=textEnd-1,i=bracketClosingB;
		do
		{
			if(textBeg==i) return false;
			char c=taken[--i];
			// A second ')' before '(' means the line is not a single bracketed frame.
			if(c==')') return false;
			if(c=='(') break;
		}while(true);
		int bracketOpeningB=i;
		int bracketOpeningE=i+1;
		//From this point we use only 'i' in place of points to checkpoint
		do
		{
			// The name must be preceded by whitespace, as after "at"; reaching the line start
			// rejects it.
			if(textBeg==i) return false;
			char c=taken[--i];
			if(c<=32)
			{
				i++;
				break;
			}
			if(
				(c<'a' || c>'z') && (c<'A' || c>'Z') && (c<'0' || c>'9') 
				&& c!='_'
				&& c!='.' && c!='<' && c!='>'
			) return false;
		} while(true);
		// Empty method name.
		if(i==bracketOpeningB) return false;
		// E.g. "\tat a.B.c(B.java:5)" yields positions at 'a', '(', the char after '(' and ')', so
		// the method text is "a.B.c".
		positions[0]=i;
		positions[1]=bracketOpeningB;
		positions[2]=bracketOpeningE;
		positions[3]=bracketClosingB;
		return true;
	}
	
	private static String getStackMethod(RuntimeException e,int nilai)
	{
		char[] taken=getStackPrintout(e);
		int textBeg=0;
		int textEnd=taken.length;
		int[] positions=new int[4];
		do
		{
			// lineTextEnd stays textEnd for a last line without a line break.
			int lineTextBeg=textBeg,lineTextEnd=textEnd;
			while(textBeg!=textEnd)
			{
				char c=taken[textBeg++];
				if(c=='\n' || c=='\r')
				{
					lineTextEnd=textBeg;
					break;
				}
			}
			if(getMethodAndSourcePositions(taken,lineTextBeg,lineTextEnd,positions))
			{
				// NILAI counts matching frame lines to skip; 0 returns the topmost.
				if(nilai==0)
				{
					int methB=positions[0];
					int methE=positions[1];
					return new String(taken,methB,methE-methB);
				}
				else nilai--;
			}
		} while(textBeg!=textEnd);
		// Fewer matching frames than requested.
		return null;
	}
	
	public static void p(String text)
	{
		ps.println(text);
	}

	public static void println(String text)
	{
		ps.println(text);
	}
	
	public static void s()
	{
		s("STACK TRACE");
	}

	public static void s(String text)
	{
		// Debug is a RuntimeException, so the text heads the printed trace.
		Throwable e=new Debug(text);
		e.fillInStackTrace();
		e.printStackTrace(ps);
	}

	public static void stack()
	{
		s("STACK TRACE");
	}

	public static void stack(String text)
	{
		s(text);
	}
	
	public static void trace(String text)
	{
		if(trace)
		{
			RuntimeException e=new RuntimeException();
			e.fillInStackTrace();
			// 1 skips this method's own frame and names the caller.
			String mn=getStackMethod(e,1);
			ps.println("["+mn+"] "+text);
		}
	}
	
	public static void traceStack(String text)
	{
		if(trace)
		{
			Throwable e=new Debug(text);
			e.fillInStackTrace();
			e.printStackTrace(ps);
		}
	}
	
	public static void ex(Throwable e,String text)
	{
		if(ex)
		{
			ps.println(text);
			ps.println("EXCEPTION: "+e);
			e.printStackTrace(ps);
		}
	}
	
	public static void ex(Throwable e)
	{
		if(ex)
		{
			ps.println("EXCEPTION: "+e);
			e.printStackTrace(ps);
		}
	}
	
	public static void chk(boolean b)
	{
		// Silent unless checks are enabled.
		if(chk && !b) throw new RuntimeException("***BUG***: SEE SOURCE FOR DETAILS");
	}
	
	public static RuntimeException bug()
	{
		// Returned, not thrown, so callers can write throw Debug.bug() where the compiler needs a
		// throw.
		return new RuntimeException("***BUG***: SEE SOURCE FOR DETAILS");
	}

	/**
	 * Guard method to support control flow logic adornments which help in
	 * verification of switch{} statements that all possible control paths are
	 * considered.
	 * Example of throwing adornment:
	 *	<pre>
	 *	<code>
	 *	switch(t)
	 *	{
	 *		case TYPE_A: ...;break;
	 *		case TYPE_B: ...;break;
	 *		default:Debug.unreachable();
	 *	}
	 *	</code>
	 *	</pre>
	 * Example of returning adornment:
	 *	<pre>
	 *	<code>
	 *	switch(t)
	 *	{
	 *		case TYPE_A: return ...;
	 *		case TYPE_B: return ...;
	 *		default:
	 *			Debug.unreachable();
	 *			return null;
	 *	}
	 *	</code>
	 *	</pre>
	 * NOTE: 'switch' type should be integer.
	 */
	public static void unreachable()
	{
		// With checks off this returns normally, so the returning form still needs its own return.
		if(chk) throw new RuntimeException("***BUG***: UNREACHABLE STATEMENT IS EXECUTED!");
	}
}
