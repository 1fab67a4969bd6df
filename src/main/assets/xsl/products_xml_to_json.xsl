<?xml version="1.0" encoding="utf-8"?>
<!-- Products export (Items/Item) as JSON: an array with one object per Item, its element names as keys, all values strings -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="text" encoding="utf-8"/>
<xsl:template match="/">
<xsl:text>[</xsl:text><xsl:call-template name="objects"><xsl:with-param name="nodes" select="/Items/Item"/></xsl:call-template><xsl:text>]&#10;</xsl:text>
</xsl:template>
<!-- Writes the elements of $nodes as "name":"text" pairs, ',' between them -->
<xsl:template name="pairs">
<xsl:param name="nodes"/>
<xsl:for-each select="$nodes">
<xsl:if test="position() &gt; 1"><xsl:text>,</xsl:text></xsl:if>
<xsl:text>"</xsl:text><xsl:value-of select="name()"/><xsl:text>":</xsl:text>
<xsl:call-template name="str"><xsl:with-param name="v" select="string(.)"/></xsl:call-template>
</xsl:for-each>
</xsl:template>
<!-- Writes an object of the child elements of each node in $nodes, ',' between them -->
<xsl:template name="objects">
<xsl:param name="nodes"/>
<xsl:for-each select="$nodes">
<xsl:if test="position() &gt; 1"><xsl:text>,</xsl:text></xsl:if>
<xsl:text>{</xsl:text><xsl:call-template name="pairs"><xsl:with-param name="nodes" select="*"/></xsl:call-template><xsl:text>}</xsl:text>
</xsl:for-each>
</xsl:template>
<!-- A JSON string: backslash, quote, tab, CR and LF escaped -->
<xsl:template name="str">
<xsl:param name="v"/>
<xsl:variable name="a"><xsl:call-template name="replace"><xsl:with-param name="s" select="$v"/><xsl:with-param name="from" select="'\'"/><xsl:with-param name="to" select="'\\'"/></xsl:call-template></xsl:variable>
<xsl:variable name="b"><xsl:call-template name="replace"><xsl:with-param name="s" select="$a"/><xsl:with-param name="from" select="'&quot;'"/><xsl:with-param name="to" select="'\&quot;'"/></xsl:call-template></xsl:variable>
<xsl:variable name="c"><xsl:call-template name="replace"><xsl:with-param name="s" select="$b"/><xsl:with-param name="from" select="'&#9;'"/><xsl:with-param name="to" select="'\t'"/></xsl:call-template></xsl:variable>
<xsl:variable name="d"><xsl:call-template name="replace"><xsl:with-param name="s" select="$c"/><xsl:with-param name="from" select="'&#13;'"/><xsl:with-param name="to" select="'\r'"/></xsl:call-template></xsl:variable>
<xsl:variable name="e"><xsl:call-template name="replace"><xsl:with-param name="s" select="$d"/><xsl:with-param name="from" select="'&#10;'"/><xsl:with-param name="to" select="'\n'"/></xsl:call-template></xsl:variable>
<xsl:text>"</xsl:text><xsl:value-of select="$e"/><xsl:text>"</xsl:text>
</xsl:template>
<!-- Replaces every $from in $s by $to -->
<xsl:template name="replace">
<xsl:param name="s"/>
<xsl:param name="from"/>
<xsl:param name="to"/>
<xsl:choose>
<xsl:when test="contains($s, $from)"><xsl:value-of select="substring-before($s, $from)"/><xsl:value-of select="$to"/><xsl:call-template name="replace"><xsl:with-param name="s" select="substring-after($s, $from)"/><xsl:with-param name="from" select="$from"/><xsl:with-param name="to" select="$to"/></xsl:call-template></xsl:when>
<xsl:otherwise><xsl:value-of select="$s"/></xsl:otherwise>
</xsl:choose>
</xsl:template>
</xsl:stylesheet>
