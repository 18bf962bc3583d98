/*
 * Compiles a spec, whose pieces are split by '_' or '/', into positions within an array of token
 * names, then rebuilds strings by putting values at those positions. The constructor parses once
 * and sets nTokens, tokens and separators, and expand reads them.
 */
package cl.solnoria.pdn;

public class Pattern
{
 public static final String SPEC_TOKEN_SEPARATORS = "_/";

 private int nTokens;
 private int[] tokens;
 /**
  * separators[i] follows the piece at tokens[i]; the last piece has none.
  */
 private char[] separators;

 public Pattern(String[] token,String spec) throws PatternException
 {
  tokens     = new int[token.length];
  separators = new char[token.length];
  
  String    pToken    = "";
  int       index     = 0;
  int       start     = 0;
  
  // Split the spec at each separator and map every piece to its token position
  for( int i=0 ; i<spec.length() ; i++ )
  {
   char current   = spec.charAt(i);
   index = SPEC_TOKEN_SEPARATORS.indexOf(current);
   
   if( index!=-1 )
   {
    pToken   = spec.substring(start,i);
    int j;
    for( j=0 ; j<token.length ; j++ )
    {
     if( token[j].equals(pToken) )
     {
      // Both arrays have token.length slots, so a spec holds at most that many pieces, repeats
      // included.
      if( nTokens == token.length )
       throw new PatternException("Too many tokens");
      tokens[nTokens] = j;
      separators[nTokens++] = current;
      start = i+1;
      break;
     }
    }
    if( j == token.length )
     throw new PatternException("Unknown token '"+pToken+"'");
   }
  }
  
  // The text after the last separator is one more piece, so a full array leaves no room for it.
  if( nTokens == token.length )
   throw new PatternException("Too many tokens");
  pToken = spec.substring(start);
  for( int j=0 ; j<token.length ; j++ )
  {
   if( token[j].equals(pToken) )
   {
    tokens[nTokens++] = j;
    break;
   }
   if( j+1 == token.length )
    throw new PatternException("Unknown token '"+pToken+"'");
  }  
 }

 public String toString()
 {
  String out = "";
  for( int i=0 ; i<nTokens ; i++ )
  {
   out += tokens[i]+" ";
   if( i+1 < nTokens )
    out += separators[i]+" ";
  }
  return out;
 }
 
 /**
  * Example: names {"a","b","c"} with spec "c/b_a" give tokens [2,1,0], so expanding {"X","Y","Z"}
  * returns "Z/Y_X".
  */
 public String expand(String[] token) throws PatternException
 {
  String out = "";
  int    j;
  for( int i=0 ; i<nTokens ; i++ )
  {
   j = tokens[i];
   if( j>=token.length )
    throw new PatternException("Too few components");
   out += token[j];
   if( i+1 < nTokens )
    out += separators[i];
  }
  return out;
 }

}
