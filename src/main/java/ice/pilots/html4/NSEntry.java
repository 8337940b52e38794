/*
 * Records one namespace declaration: the element that owns it, its namespace id, and its prefix,
 * which is null for default declarations.
 */
package ice.pilots.html4;

class NSEntry {
   DNode owner;
   int namespace;
   String prefix;

   NSEntry(DNode owner, int namespace, String prefix) {
      this.owner = owner;
      this.namespace = namespace;
      this.prefix = prefix;
   }
}
