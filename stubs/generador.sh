#!/bin/sh
# Stand-in for the report system that renders the PDN documents, which is an
# outside program and not part of this project. Given a documents directory, a
# document type and an index, it writes there a minimal PDF whose /Keywords
# line carries them, as the documents of the real system do.
# Usage: generador.sh <directorio> <tipo> <índice>
dir=$1
type=$2
index=$3
mkdir -p "$dir" || exit 1
cat > "$dir/$type-$(echo "$index" | tr / _).pdf" <<PDF
%PDF-1.4
1 0 obj
<< /Type /Catalog /Pages 2 0 R >>
endobj
2 0 obj
<< /Type /Pages /Kids [] /Count 0 >>
endobj
3 0 obj
<<
/Title ($type $index)
/Keywords ($type:pdn:$index)
>>
endobj
trailer
<< /Root 1 0 R /Info 3 0 R >>
%%EOF
PDF
